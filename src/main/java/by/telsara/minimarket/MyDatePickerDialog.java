package by.telsara.minimarket;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

/**
 * A date picker whose title is the given text and stays so when the date changes.
 */
public class MyDatePickerDialog extends DatePickerDialog {
    private final String title;

    public MyDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear,
                              int dayOfMonth, String title) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
        this.title = title;
        setTitle(title);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
        super.onDateChanged(view, year, month, dayOfMonth);
        // Some platform versions rewrite the title with the picked date here.
        setTitle(title);
    }
}
