/*
 * Stand-in for ru.britezo.widgets.NumberEditText, an EditText for decimal numbers from a widget
 * library that no package registry serves. A small working replacement: it only sets decimal
 * number input; the app sets its own digit filters.
 */
package ru.britezo.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

public class NumberEditText extends EditText {

    public NumberEditText(Context context) {
        super(context);
        init();
    }

    public NumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NumberEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }
}
