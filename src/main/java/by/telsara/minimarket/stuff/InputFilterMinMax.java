/*
 * InputFilter that accepts an edit only if the resulting text parses as a number between min and
 * max, in either order. The text must also have at most digsBeforeDot characters before the '.'
 * and digsAfterDot after it. Returning null keeps the edit, and returning text replaces what was
 * typed.
 */
package by.telsara.minimarket.stuff;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter {

    private double min, max;
    private int digsBeforeDot = 0;
    private int digsAfterDot = 0;
    public static final char DECIMAL_DELIMITER = '.';

    public InputFilterMinMax(String min, String max, int digsBeforeDot,int digsAfterDot){
        this.min = Double.parseDouble(min);
        this.max = Double.parseDouble(max);
        this.digsBeforeDot = digsBeforeDot;
        this.digsAfterDot = digsAfterDot;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {

            String old_value = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());
            // Builds the text as it would be after the edit: dest "12" with "5" inserted at
            // position 2 gives "125".
            String new_value = old_value.substring(0, dstart) + source.toString() + old_value.substring(dstart, old_value.length());

            // Text that cannot parse, such as a lone "." or "-", throws and the input is refused.
            // A value between 0 and the lower bound passes too, as more digits can still bring
            // it into range.
            double input = Double.parseDouble(new_value);
            if(isInRange(min, max,input) || isInRange(0, Math.min(min, max), input)) {



                StringBuilder stringBuilder = new StringBuilder(dest);
                stringBuilder.replace(dstart, dend, source.toString());

                int pos = 0;
                String new_str = stringBuilder.toString();
                int len = new_str.length();

                int count_before_dot = 0;
                int count_after_dot = 0;
                int dot_pos = -1;
                boolean isValid = true;

                // find dot position
                while (pos < len) {
                    char ch = new_str.charAt(pos);
                    if (ch == DECIMAL_DELIMITER) {
                        if (dot_pos < 0)
                            dot_pos = pos;
                        else {
                            // A second '.' marks the text invalid and stops the scan.
                            isValid = false;
                            break;
                        }
                    }
                    ++pos;
                }

                // correct dot position if no dot
                if (dot_pos < 0) {
                    dot_pos = len;
                }

                if (isValid) {
                    // Every character before the dot counts, signs included: with digsBeforeDot 3
                    // and digsAfterDot 2, "12.345" gives 2 before and 3 after and is refused, and
                    // "-123" counts 4 before.
                    count_before_dot = dot_pos;
                    if (dot_pos < len) {
                        count_after_dot = len - dot_pos - 1;
                    }
                }

                // check valid count
                if (count_before_dot > digsBeforeDot) isValid = false;
                else {
                    if (count_after_dot > digsAfterDot) isValid = false;
                }

                // For a refused deletion (empty source), the removed characters are returned,
                // which puts them back; for a refused insertion, "" drops the typed text.
                return isValid ? null : (source.equals("") ?  // for backspace
                        dest.subSequence(dstart, dend) :
                        "");
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // Out-of-range or unparseable text ends here. For a deletion, "" is the same as accepting
        // it, so clearing the field to empty text goes through even though "" does not parse.
        return "";
    }

    private boolean isInRange(double min, double max, double value){
        // Bounds are inclusive and their order does not matter: min 10 with max 1 accepts 1
        // through 10.
        return max > min ? value >= min && value <= max : value >= max && value <= min;
    }

}
