/*
 * Draws a rule-of-thirds grid: two vertical and two horizontal semi-transparent lines splitting a
 * square into nine cells. Measuring forces the view square, stores that square as the drawing
 * bounds and invalidates, and onDraw draws only once those bounds exist, so the grid always
 * follows the latest measured width.
 */
package com.selvono.goosechase.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.selvono.goosechase.R;

public class CameraGridOverlay extends View {
    private RectF mDrawBounds;
    Paint mPaint;

    public CameraGridOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint = new Paint();
        mPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.grid_line_width));
        mPaint.setColor(getResources().getColor(R.color.white_semi_transparent));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height is set to the measured width, so a 900-pixel-wide view is 900 pixels tall
        // whatever height its parent offered.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        setDrawBounds(getMeasuredWidth(), getMeasuredWidth());
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Null until the first measure pass, so nothing is drawn before layout.
        if (mDrawBounds != null) {
            float thirdWidth = mDrawBounds.width() / 3f;
            float thirdHeight = mDrawBounds.height() / 3f;

            // i takes the values 1 and 2, giving lines at one and two thirds; on a 900-pixel
            // square both sets fall at 300 and 600.
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(mDrawBounds.left + (thirdWidth * i),
                        mDrawBounds.top, mDrawBounds.left + (thirdWidth * i),
                        mDrawBounds.bottom, mPaint);

                canvas.drawLine(mDrawBounds.left,
                        mDrawBounds.top + (thirdHeight * i),
                        mDrawBounds.right,
                        mDrawBounds.top + (thirdHeight * i),
                        mPaint);
            }
        }
    }

    private void setDrawBounds(float width, float height) {
        mDrawBounds = new RectF(0, 0, width, height);
        invalidate();
    }
}
