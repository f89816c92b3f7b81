/*
 * Shows a game's splash image full screen, counts down from five and then opens the game tabs
 * screen. onCreate looks the game up in Realm by the "gameId" extra and asks ImageLoader for its
 * splash photo. The load callback hides the spinner, shows the image and starts both the
 * once-a-second tick runnable and the pulsing circle. The runnable and proceedToGameHub share the
 * handler and completedCounterLoops, and proceedToGameHub stops the ticks and the animation before
 * finishing.
 */
package com.selvono.goosechase.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.selvono.goosechase.R;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.model.Game;
import com.selvono.goosechase.widgets.ProximaNovaTextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class GameSplashActivity extends GooseChaseActivity {

    private ImageView coverPhotoImage;
    private View loadingSpinner;
    private ProximaNovaTextView circleCounter;
    private final int interval = 1000; // 1 second
    /**
     * Ticks run so far. The circle shows timeToDisplay minus this, so it reads 4, 3, 2, 1 and 0
     * after the first through fifth ticks.
     */
    private int completedCounterLoops = 0;
    private final int timeToDisplay = 5; // seconds

    private final Handler handler = new Handler();
    private final Runnable runnable = new Runnable(){
        public void run() {
            completedCounterLoops++;
            circleCounter.setText(String.valueOf(timeToDisplay - completedCounterLoops));
            // With timeToDisplay 5 and interval 1000 ms, the fifth tick lands about five seconds
            // after the image appears. It shows 0 and opens the game tabs instead of posting
            // again.
            if (completedCounterLoops >= timeToDisplay) {
                proceedToGameHub();
            } else {
                handler.postDelayed(this, interval);
            }
        }
    };

    private Game game;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the framework throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window window = this.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.layout_game_splash);

        // Without a signed-in user the screen closes before reading extras or querying Realm.
        // onDestroy still runs and clears the handler.
        if (application.getCurrentUser() == null) {
            finish();
            return;
        }

        Bundle extras = this.getIntent().getExtras();
        String gameId = extras.getString("gameId");

        game = realm.where(Game.class).equalTo("id", gameId).findFirst();
        coverPhotoImage = findViewById(R.id.coverPhotoImage);
        loadingSpinner = findViewById(R.id.loadingSpinner);
        circleCounter = findViewById(R.id.circleCounter);

        loadingSpinner.setVisibility(View.VISIBLE);

        // The countdown and the circle animation start only from onLoadingComplete, so nothing
        // advances until the splash image has loaded, and not at all once the user has left.
        ImageLoader.getInstance().loadImage(game.getSplashPhotoPath(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String cacheUri, View view, Bitmap bitmap) {
                // The base onDestroy empties the view tree and closes Realm, so a load that
                // finishes after destruction must not touch views or start the countdown.
                if (isDestroyed()) {
                    return;
                }
                loadingSpinner.setVisibility(View.GONE);
                coverPhotoImage.setImageBitmap(bitmap);
                // Shows the starting value before any tick. The first tick, one interval later,
                // lowers it to 4.
                circleCounter.setText(String.valueOf(timeToDisplay));
                handler.postDelayed(runnable, interval);
                animateCircle();
            }
        });
    }

    private void animateCircle() {
        Animation grow = AnimationUtils.loadAnimation(GameSplashActivity.this, R.anim.grow_shrink);

        grow.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) { }
            public void onAnimationRepeat(Animation animation) { }
            // Each finished run loads a fresh grow_shrink animation and reattaches this same
            // listener, so the pulse repeats with no count limit.
            public void onAnimationEnd(Animation animation) {
                Animation anim = AnimationUtils.loadAnimation(GameSplashActivity.this, R.anim.grow_shrink);
                anim.setAnimationListener(this);
                circleCounter.startAnimation(anim);
            }
        });

        circleCounter.startAnimation(grow);
    }

    private void proceedToGameHub() {
        startActivity(new Intent(GameSplashActivity.this, GameTabActivity.class));
        circleCounter.clearAnimation();
        handler.removeCallbacksAndMessages(null);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getInstance().startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.getInstance().endSession(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending tick, so the game tabs do not open after the user left the splash.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
