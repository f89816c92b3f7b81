/*
 * Picks the photo view or the video view from the intent and makes only that one visible; both
 * views are in the layout. A video's paths and composition are repacked under VideoWrapper's own
 * keys before init. Playback is paused whenever the screen leaves the foreground.
 */
package com.selvono.goosechase.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selvono.goosechase.R;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.widgets.ImageWrapper;
import com.selvono.goosechase.widgets.VideoWrapper;

/**
 * Shows one photo or video over the whole screen. Extras: "type" (0 photo, 1 video), then
 * "imagePath" for a photo, or "videoPath", "videoThumbnailPath" and an optional "composition"
 * (VideoComposition) for a video. Any other type shows nothing.
 */
public class FullscreenMediaActivity extends GooseChaseActivity {

    /**
     * Kept as a field because onPause pauses it. It is looked up even when a photo is shown, so
     * that call always has a view.
     */
    private VideoWrapper videoWrapper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fullscreen_media_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Clearing the title leaves only the up arrow over the media.
        getSupportActionBar().setTitle(null);

        ImageWrapper imageWrapper = findViewById(R.id.fullscreenImage);
        videoWrapper = findViewById(R.id.fullscreenVideo);

        Bundle extras = getIntent().getExtras();
        // Bundle.getInt returns 0 when "type" is missing, so such an intent is handled as a photo.
        switch (extras.getInt("type")) {
            case 0: // photo
                imageWrapper.init(extras.getString("imagePath"));
                imageWrapper.setVisibility(View.VISIBLE);
                break;
            case 1: // video
                // A new bundle is built because VideoWrapper reads its own key names rather than
                // this activity's extras.
                Bundle mediaBundle = new Bundle();
                mediaBundle.putString(VideoWrapper.CONTENT_URI, extras.getString("videoPath"));
                mediaBundle.putString(VideoWrapper.THUMBNAIL_URI, extras.getString("videoThumbnailPath"));
                mediaBundle.putParcelable(VideoWrapper.COMPOSITION, extras.getParcelable("composition"));
                videoWrapper.init(mediaBundle);
                videoWrapper.setVisibility(View.VISIBLE);
                break;
        }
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
    protected void onPause() {
        super.onPause();
        // The player itself is released when the video's surface goes away.
        videoWrapper.pauseVideo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
