/*
 * Stand-in for com.flask.colorpicker.ColorPickerView, a colour picker view from a widget library
 * that no package registry serves. A small working replacement: it draws a hue strip, a touch
 * picks the opaque colour under the finger (hue by x position across the width) and marks it;
 * getSelectedColor() returns it, white until the first touch.
 */
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    private final Paint stripPaint = new Paint();
    private final Paint markPaint = new Paint();
    private int selectedColor = 0xFFFFFFFF;
    private float selectedX = -1;

    public ColorPickerView(Context context) {
        super(context);
        init();
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(4);
        markPaint.setColor(Color.BLACK);
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() > 0) {
            selectedX = Math.max(0, Math.min(event.getX(), getWidth() - 1));
            selectedColor = colorAt(selectedX);
            invalidate();
        }
        return true;
    }

    private int colorAt(float x) {
        return Color.HSVToColor(new float[] {360f * x / getWidth(), 1f, 1f});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int x = 0; x < getWidth(); x++) {
            stripPaint.setColor(colorAt(x));
            canvas.drawLine(x, 0, x, getHeight(), stripPaint);
        }
        if (selectedX >= 0) {
            canvas.drawRect(selectedX - 4, 2, selectedX + 4, getHeight() - 2, markPaint);
        }
    }
}
