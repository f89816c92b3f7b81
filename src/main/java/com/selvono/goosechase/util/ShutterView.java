/*
 * Shows a shutter made of a top panel, a middle shim and a bottom panel, and animates their
 * LinearLayout weights so the panels grow to cover the view or shrink to reveal it. openShutter
 * and closeShutter each start an ExpandAnimation unless one is already running. If one is running,
 * they set a queued flag instead, and the end of the opposite animation reads that flag to post
 * the follow-up call on the main looper after a short delay. Both directions share the isOpen,
 * isAnimating and queue flags, and the listener hears when each animation starts and ends.
 */
package com.selvono.goosechase.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selvono.goosechase.R;

public class ShutterView extends RelativeLayout {

    private View topPanel;
    private View shim;
    private View bottomPanel;

    /**
     * Starts true, so on a fresh view openShutter does nothing and the first animated call must be
     * a close.
     */
    private boolean isOpen = true;
    private boolean isAnimating = false;
    /**
     * Set by a request made during an animation, but only the end of the opposite animation reads
     * it, and the running animation's own end clears its same-direction flag, so a repeated
     * request in the running direction is dropped.
     */
    private boolean isOpenQueued = false;
    private boolean isCloseQueued = false;

    /**
     * Length of each open or close animation, in milliseconds.
     */
    private final int ANIMATION_DURATION = 400;

    private ShutterListener mListener;

    public ShutterView(Context context) {
        super(context);
        init();
    }


    public ShutterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public ShutterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The inflated layout must give all three views LinearLayout params, because
        // ExpandAnimation casts them to that type.
        inflate(getContext(), R.layout.wrapper_shutter_view, this);

        topPanel = findViewById(R.id.topPanel);
        shim = findViewById(R.id.shim);
        bottomPanel = findViewById(R.id.bottomPanel);
    }

    public void setShutterListener(ShutterListener callback) {
        this.mListener = callback;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public boolean isAnimating() {
        return isAnimating;
    }

    public void openShutter() {
        if (isAnimating) {
            isOpenQueued = true;
        }
        else if (!this.isOpen) {
            Animation anim = new ExpandAnimation(topPanel, shim, bottomPanel, true);
            anim.setDuration(ANIMATION_DURATION);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (mListener != null) mListener.shutterAnimating();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimating = false;
                    isOpen = true;
                    isOpenQueued = false;
                    if (mListener != null) mListener.shutterOpen();
                    // A close requested while opening runs 100 ms after the open ends, and because
                    // isAnimating is already false by then, closeShutter starts at once.
                    if (isCloseQueued) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isCloseQueued = false;
                                closeShutter();
                            }
                        }, 100);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            // Animating from the request on, so a request before the first frame is queued.
            isAnimating = true;
            startAnimation(anim);
        }
    }

    public void closeAndOpenShutter() {
        // Closes, then reopens when the close ends, but only if the shutter is open and idle at
        // the time of the call.
        closeShutter(true);
    }

    public void closeShutter() {
       closeShutter(false);
    }

    private void closeShutter(final boolean reopen) {
        if (isAnimating) {
            isCloseQueued = true;
        }
        else if (isOpen) {
            if (reopen) {
                // Set before the close starts, so the end of this close posts openShutter 50 ms
                // later.
                isOpenQueued = true;
            }
            Animation anim = new ExpandAnimation(topPanel, shim, bottomPanel, false);
            anim.setDuration(ANIMATION_DURATION);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (mListener != null) mListener.shutterAnimating();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimating = false;
                    isCloseQueued = false;
                    if (mListener != null) mListener.shutterClosed();
                    // An open queued during the close, or by closeAndOpenShutter, runs 50 ms after
                    // the close ends.
                    if (isOpenQueued) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isOpenQueued = false;
                                openShutter();
                            }
                        }, 50);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            // Unlike opening, the state turns closed as soon as the close is requested, not when it
            // ends. Animating from the request on, so a request before the first frame is queued.
            isOpen = false;
            isAnimating = true;
            startAnimation(anim);
        }
    }

    /**
     * Shifts weight between the shim and the two panels in opposite directions, so each panel's
     * weight plus the shim's is always 1. At interpolatedTime 0.25, opening gives the panels 0.75
     * and the shim 0.25, while closing gives the panels 0.25 and the shim 0.75.
     */
    private class ExpandAnimation extends Animation {
        private final View mTopPanel;
        private final View mShim;
        private final View mBottomPanel;
        private final boolean mOpening;

        public ExpandAnimation(View topPanel, View shim, View bottomPanel, boolean opening) {
            mTopPanel = topPanel;
            mShim = shim;
            mBottomPanel = bottomPanel;
            mOpening = opening;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTopPanel.getLayoutParams();
            lp.weight = mOpening ? 1 - interpolatedTime : interpolatedTime;

            LinearLayout.LayoutParams slp = (LinearLayout.LayoutParams) mShim.getLayoutParams();
            slp.weight = mOpening ? interpolatedTime : 1 - interpolatedTime;

            LinearLayout.LayoutParams blp = (LinearLayout.LayoutParams) mBottomPanel.getLayoutParams();
            blp.weight = mOpening ? 1 - interpolatedTime : interpolatedTime;

            // Reassigning the params on each frame makes the parent re-measure its children, which
            // is what moves the panels.
            mTopPanel.setLayoutParams(lp);
            mShim.setLayoutParams(slp);
            mBottomPanel.setLayoutParams(blp);
        }

        @Override
        public boolean willChangeBounds() {
            // Tells the animation framework that the view's bounds change while this animation
            // runs.
            return true;
        }
    }

    /**
     * shutterAnimating fires when either animation starts, and shutterOpen or shutterClosed fires
     * when it ends, before any queued follow-up is posted.
     */
    public interface ShutterListener {
        void shutterOpen();
        void shutterClosed();
        void shutterAnimating();
    }
}
