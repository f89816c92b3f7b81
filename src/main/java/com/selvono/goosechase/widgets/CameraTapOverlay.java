/*
 * Draws a tap indicator: a ring grows from radius 50 for about 250 ms, then shrinks back to 50
 * while a filled disc grows inside it, and then both are hidden. showTouch converts the tap to
 * view coordinates and starts the chain. Three Runnables then hand off to one another through one
 * Handler, each reposting itself every ANIMATION_INTERVAL ms and calling invalidate so onDraw
 * repaints with the current radii. touchX and touchY also act as the on/off switch for drawing.
 */
package com.selvono.goosechase.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.selvono.goosechase.R;

public class CameraTapOverlay extends View {
    private static final int START_RADIUS = 50;
    private static final int ANIMATION_INTERVAL = 30;

    private float touchX;
    private float touchY;
    private int strokeRadius;
    private int fillRadius;

    private static final int TRANSITION_TO_SHRINK = 250; //in ms
    private static final int TRANSITION_TO_FILL_RADIUS = 60;

    private static final int RADIUS_INCREMENT = 2;

    private long counterStartTime;

    private final Paint paintFill;
    private final Paint paintStroke;
    private final Handler mHandler;

    private final Context mContext;

    public CameraTapOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        paintStroke = new Paint();
        paintStroke.setColor(this.getResources().getColor(R.color.white_semi_transparent));
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setStrokeWidth(5f);

        paintFill = new Paint();
        paintFill.setColor(this.getResources().getColor(R.color.white_semi_transparent));
        paintFill.setStyle(Paint.Style.FILL);

        // Created with no Looper argument, so it posts to the looper of the thread that builds the
        // view, and every animation step runs on that thread.
        mHandler = new Handler();

        mContext = context;
    }

    private long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public void showTouch(float x, float y) {
        // Make coordinates relative to view, not screen
        Rect rect = new Rect();
        this.getGlobalVisibleRect(rect);

        x = x - rect.left;
        y = y - rect.top;
        touchX = x;
        touchY = y;

        strokeRadius = START_RADIUS;
        fillRadius = 0;

        //START THE ANIMATION FOR THE CIRCLES
        counterStartTime = System.currentTimeMillis();
        // Steps still pending from an earlier tap are dropped. The first grow step runs
        // synchronously. Later steps are posted every ANIMATION_INTERVAL ms.
        mHandler.removeCallbacksAndMessages(null);
        mCircleGrower.run();
    }

    Runnable mCircleFiller = new Runnable() {
        public void run() {
            // Each step grows the disc by 2, capped at START_RADIUS, and the max lifts the first
            // step from 0 straight to 25: 0 becomes 25, then 27, 29 and so on up to 50.
            fillRadius = Math.min(fillRadius+RADIUS_INCREMENT, START_RADIUS);
            fillRadius = Math.max(fillRadius, 25);
            invalidate();

            if(fillRadius >= START_RADIUS) {
                clearTapAnimation();
            } else {
                mHandler.postDelayed(mCircleFiller, ANIMATION_INTERVAL);
            }
        }
    };

    Runnable mCircleShrinker = new Runnable() {
        public void run() {
            // Trace: after growing to about 68 the ring falls to 66, 64, 62, 60. From 60 down,
            // each step also restarts the filler after removing its pending post, so only one
            // filler chain runs and the disc keeps pace with the ring. At 50 the ring stops, but
            // the filler's last post keeps it running alone until the disc reaches 50 and
            // clearTapAnimation ends everything.
            strokeRadius = Math.max(strokeRadius-RADIUS_INCREMENT, START_RADIUS);
            invalidate();

            if(strokeRadius <= START_RADIUS) {
                mHandler.removeCallbacks(mCircleShrinker);
            } else {
                mHandler.postDelayed(mCircleShrinker, ANIMATION_INTERVAL);
                if(strokeRadius <= TRANSITION_TO_FILL_RADIUS) {
                    mHandler.removeCallbacks(mCircleFiller);
                    mCircleFiller.run();
                }
            }
        }
    };

    Runnable mCircleGrower = new Runnable() {
        public void run() {
            invalidate();
            strokeRadius += RADIUS_INCREMENT;

            // Elapsed time, not a step count, ends the growth, so a late post still switches to
            // shrinking; with 30 ms steps the ring usually reaches about 70 first.
            if (getCurrentTime() - counterStartTime > TRANSITION_TO_SHRINK) {
                mHandler.removeCallbacks(mCircleGrower);
                mCircleShrinker.run();
            } else {
                mHandler.postDelayed(mCircleGrower, ANIMATION_INTERVAL);
            }
        }
    };

    private void clearTapAnimation() {
        touchX = -1;
        touchY = -1;
        invalidate();

        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The -1 written by clearTapAnimation fails this test, so nothing is drawn once the
        // animation ends.
        if(touchX > 0 && touchY > 0) {
            canvas.drawCircle(touchX, touchY, strokeRadius, paintStroke);
            canvas.drawCircle(touchX, touchY, fillRadius, paintFill);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = this.getMeasuredWidth();
        // Height copies the measured width, so the view is always square.
        setMeasuredDimension(width, width);
    }
}
