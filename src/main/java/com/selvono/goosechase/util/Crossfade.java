/*
 * Fades okView in and yesView out over the system's short animation time, and sets yesView to GONE
 * once its fade finishes.
 */
package com.selvono.goosechase.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.view.ViewPropertyAnimator;

public class Crossfade {

    public static void crossfade(Context ctx, final View okView, final View yesView) {

        int shortAnimationDuration = ctx.getResources().getInteger(android.R.integer.config_shortAnimTime);

        okView.setAlpha(0f);
        okView.setVisibility(View.VISIBLE);
        ViewPropertyAnimator fadeIn = okView.animate()
                .alpha(1f);
        // Clearing the listener matters because a view's animator keeps it between runs; a
        // leftover listener from fading this view out earlier would set it GONE when this fade-in
        // ends.
        fadeIn.setDuration(shortAnimationDuration)
                .setListener(null);

        yesView.animate()
                .alpha(0f)
                .setDuration(shortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        yesView.setVisibility(View.GONE);
                    }
                });
    }

}
