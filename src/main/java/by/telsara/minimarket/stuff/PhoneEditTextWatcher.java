/*
 * TextWatcher for a phone field. Once the text reaches 12 characters, it checks the number with
 * libphonenumber. When the number is valid, it offers the INTERNATIONAL formatting as the field's
 * only dropdown suggestion and hides the logo button, which the item-click listener may show again
 * once that suggestion is picked.
 */
package by.telsara.minimarket.stuff;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneEditTextWatcher implements TextWatcher {

    public AutoCompleteTextView et;
    public Context context;
    public ImageButton ibCellLogo;

    public PhoneEditTextWatcher(Context context, AutoCompleteTextView et, ImageButton ibCellLogo) {
        this.et=et;
        this.context = context;
        this.ibCellLogo=ibCellLogo;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The length counts every character, so "+375291234567" (13 characters) passes while
        // shorter partial input skips the parse.
        if (et.getText().toString().length() >= 12){
            if (validate(et.getText().toString(), et)) {
                ibCellLogo.setVisibility(View.GONE);
            }
        }
    }

    public boolean validate(String phone_number, AutoCompleteTextView autoCompleteTextView) {
        boolean valid = false;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try
        {
            // With no default region, only text starting with '+' and a country code parses;
            // anything else throws NumberParseException, which is logged, and false is returned.
            Phonenumber.PhoneNumber phonenumber = phoneUtil.parse(phone_number, null);
            valid = phoneUtil.isValidNumber(phonenumber);
            if (valid) {
                String formatted_number = phoneUtil.format(phonenumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                final String[] autocomplete = new String[]{formatted_number};
                // On each valid edit, a new single-item adapter replaces whatever adapter the
                // field had.
                autoCompleteTextView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, autocomplete));
                autoCompleteTextView.showDropDown();
            }
        }
        catch (NumberParseException e) {
            e.printStackTrace();
        }
        return valid;
    }
}
