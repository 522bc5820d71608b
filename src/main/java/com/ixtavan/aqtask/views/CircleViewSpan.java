package com.ixtavan.aqtask.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

/**
 * Draws a filled circle behind the day number of a calendar cell. The circle is translucent, so
 * the number stays readable whatever colour is given.
 */
public class CircleViewSpan implements LineBackgroundSpan {

    private static final int ALPHA = 0x66;

    private final int color;

    public CircleViewSpan(int color) {
        this.color = color;
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline,
                               int bottom, CharSequence text, int start, int end, int lineNumber) {
        // The paint is the one the text is drawn with, so its colour is put back afterwards.
        int oldColor = paint.getColor();
        paint.setColor(color);
        paint.setAlpha(ALPHA);
        float radius = Math.min(right - left, bottom - top) / 2f;
        canvas.drawCircle((left + right) / 2f, (top + bottom) / 2f, radius, paint);
        paint.setColor(oldColor);
    }
}
