/*
 * Draws a run of text as a tag: a rounded rectangle in mBackgroundColor behind the text, which is
 * drawn in mTextColor at mTextSize. draw and getSize both take their width from getTagWidth, so
 * the width reserved during layout equals the width painted.
 */
package com.selvono.goosechase.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import com.selvono.goosechase.util.Util;

public class RoundedBackgroundSpan extends ReplacementSpan {

    /**
     * The corner radius and paddings are converted from dp once, when the class loads.
     */
    private static final int CORNER_RADIUS = Math.round(Util.convertDpToPixel(5));
    private static final float PADDING_X = Util.convertDpToPixel(6);
    private static final float PADDING_Y = Util.convertDpToPixel(0);
    private static final float PADDING_BOTTOM = Util.convertDpToPixel(3);

    private final int mBackgroundColor;
    private final int mTextColor;
    private final float mTextSize;

    public RoundedBackgroundSpan(int mBackgroundColor, int mTextColor, float mTextSize) {
        this.mBackgroundColor = mBackgroundColor;
        this.mTextColor = mTextColor;
        this.mTextSize = mTextSize;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // A copy is used so the size and colours set here do not change the paint used for the
        // rest of the line.
        Paint tagPaint = new Paint(paint);
        tagPaint.setTextSize(mTextSize);
        tagPaint.setColor(mBackgroundColor);
        // The rectangle spans the line from top to bottom, widened by PADDING_Y, which is 0 dp
        // here.
        RectF rect = new RectF(x, top - PADDING_Y, x + getTagWidth(text, start, end, tagPaint), bottom + PADDING_Y);
        canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, tagPaint);

        tagPaint.setColor(mTextColor);
        // The text starts PADDING_X in from the left edge and sits PADDING_BOTTOM above the
        // baseline.
        canvas.drawText(text, start, end, x + PADDING_X, y - PADDING_BOTTOM, tagPaint);
    }

    private int getTagWidth(CharSequence text, int start, int end, Paint paint) {
        // Example: text measuring 40.3 px with a PADDING_X of 9 px gives round(58.3) = 58.
        return Math.round(paint.measureText(text.subSequence(start, end).toString()) + PADDING_X + PADDING_X);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Paint tagPaint = new Paint(paint);
        tagPaint.setTextSize(mTextSize);
        return getTagWidth(text, start, end, tagPaint);
    }
}
