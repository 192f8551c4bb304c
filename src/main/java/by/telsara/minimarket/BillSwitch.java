/*
 * Switch whose thumb and track are tinted by check state on every setChecked call, so code that
 * toggles it never recolors it directly.
 */
package by.telsara.minimarket;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Switch;

public class BillSwitch extends Switch {

    public BillSwitch(Context context) {
        super(context);
    }

    public BillSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BillSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Runs after super.setChecked, so the tint always matches the state just stored.
        changeColor(checked);
    }

    /**
     * Изменение цвета тумблера (переключателя)
     * @param checked флаг - тумблер открыт или закрыт
     */
    private void changeColor(boolean checked) {
        // Below API 16 nothing is tinted and the theme's default drawables stay as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int thumbColor = 0;
            // The track keeps this one color in both states. Only the thumb color changes between
            // on and off.
            int trackColor = Color.argb( 255, 253, 153, 0 );
            if (checked) {
                thumbColor = Color.argb( 255, 253, 153, 0 );
                trackColor = Color.argb( 255, 253, 153, 0 );
            } else {
                thumbColor = Color.argb( 255, 240, 51, 37 );
            }
            // getThumbDrawable or getTrackDrawable can return null. The exception is logged and
            // the switch is left untinted.
            try {
                getThumbDrawable().setColorFilter(thumbColor, PorterDuff.Mode.MULTIPLY);
                getTrackDrawable().setColorFilter(trackColor, PorterDuff.Mode.MULTIPLY);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

}
