package com.cyririo.android.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.style.LineBackgroundSpan;
import android.text.style.ReplacementSpan;

/**
 * Keeps the text it covers on one line: what does not fit the line's width is cut and ends with
 * an ellipsis. The line's right edge is taken from the canvas clip when the line background is
 * drawn, just before the text itself. A trailing line break in the span is not drawn.
 */
public class EllipsizeLineSpan extends ReplacementSpan implements LineBackgroundSpan {

    private static final String ELLIPSIS = "\u2026";

    private int layoutRight = Integer.MAX_VALUE;

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom,
                               CharSequence text, int start, int end, int lineNumber) {
        Rect clip = new Rect();
        canvas.getClipBounds(clip);
        layoutRight = Math.min(right, clip.right);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        return Math.round(paint.measureText(text, start, textEnd(text, start, end)));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                     Paint paint) {
        end = textEnd(text, start, end);
        if (x + paint.measureText(text, start, end) <= layoutRight) {
            canvas.drawText(text, start, end, x, y, paint);
            return;
        }
        float room = layoutRight - x - paint.measureText(ELLIPSIS);
        int fitting = room > 0 ? paint.breakText(text, start, end, true, room, null) : 0;
        canvas.drawText(text, start, start + fitting, x, y, paint);
        canvas.drawText(ELLIPSIS, x + paint.measureText(text, start, start + fitting), y, paint);
    }

    private static int textEnd(CharSequence text, int start, int end) {
        return end > start && text.charAt(end - 1) == '\n' ? end - 1 : end;
    }
}
