/*
 * Plays a video from a content URI onto a TextureView through VideoPlayer, showing a thumbnail and
 * play icon until playback starts. init reads the URI, thumbnail and optional VideoComposition
 * from a Bundle. The player is created and prepared only once the texture surface is available,
 * and it is released when the surface is destroyed or releasePlayer is called. Taps on the texture
 * toggle play and pause. A composition sets the start position, and a 100 ms handler loop seeks
 * back to it once playback passes the composition's end time. playerPosition carries the position
 * across a release and the next player.
 */
package com.selvono.goosechase.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.selvono.goosechase.R;
import com.selvono.goosechase.model.VideoComposition;
import com.selvono.goosechase.util.MissionUtil;
import com.selvono.goosechase.util.videoPlayer.VideoPlayer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Video Player
 * <p>
 * Plays the video at a content uri on a TextureView, showing a thumbnail until playback starts.
 */

public class VideoWrapper extends FrameLayout implements View.OnClickListener, VideoPlayer.Listener, TextureView.SurfaceTextureListener {

    private static final String TAG = "VideoWrapper";
    public static final String CONTENT_URI = "content_uri";
    /**
     * One cookie manager per process; init installs it as the default CookieHandler, and the
     * policy accepts cookies only from the origin server.
     */
    private final static CookieManager defaultCookieManager = new CookieManager();

    static {
        defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    public static final String THUMBNAIL_URI = "thumbnail_uri";
    /**
     * Optional key; when the bundle has no composition, playback starts at 0 with no trim loop.
     */
    public static final String COMPOSITION = "composition";

    private final ImageView thumbnailView;
    private final TextureView textureView;
    private Uri contentUri;
    private final ImageView playIcon;
    private final ImageView loadingIcon;
    private VideoPlayer player;
    private String thumbnailPath;
    private VideoComposition composition;

    /**
     * Set when a new player is created or after an error, so the next preparePlayer calls prepare
     * once.
     */
    private boolean playerNeedsPrepare;
    /**
     * Set to the start position by init and saved by releasePlayer, so a recreated player seeks
     * back to where the old one stopped.
     */
    private double playerPosition;

    /**
     * Bound to the thread that constructs the view; the trim loop runs there.
     */
    private final Handler loopHandler = new Handler();
    public boolean displayErrors = false;

    /**
     * Cast during construction, so a context that is not an Activity throws ClassCastException.
     */
    protected Activity mActivity = (Activity) getContext();

    public VideoWrapper(Context context) {
        this(context, null);
    }

    public VideoWrapper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(getContext(), R.layout.wrapper_video, this);
        thumbnailView = findViewById(R.id.thumbnailView);
        textureView = findViewById(R.id.textureView);
        playIcon = findViewById(R.id.playIcon);
        loadingIcon = findViewById(R.id.loadingIcon);
    }

    public void init(Bundle mediaInfo) {
        // Kept to tell a new video apart from a rebind of the same URI.
        Uri prevUri = contentUri;
        this.thumbnailPath = mediaInfo.getString(THUMBNAIL_URI);
        this.contentUri = Uri.parse(mediaInfo.getString(CONTENT_URI));
        this.composition = mediaInfo.getParcelable(COMPOSITION);

        if (this.composition != null) {
            Log.d(TAG, "composition: " + this.composition.getCropRect());
        }

        playerPosition = getStartPosition();

        // A different URI reuses an existing player through changeVideo. The first init or the
        // same URI instead attaches the surface and click listeners, and playback waits for
        // onSurfaceTextureAvailable.
        if (prevUri != null && !prevUri.toString().equals(this.contentUri.toString())) {
            Log.d(TAG, "init a");
            changeVideo();
        } else {
            Log.d(TAG, "init b");
            textureView.setSurfaceTextureListener(this);
            textureView.setOnClickListener(this);

            // Manage cookies
            if (CookieHandler.getDefault() != defaultCookieManager) {
                CookieHandler.setDefault(defaultCookieManager);
            }
        }

        playIcon.setVisibility(View.VISIBLE);
        clearLoadingAnimation();

        // Show the thumbnail until playback starts; it's hidden in onIsPlayingChanged.
        thumbnailView.setImageBitmap(null);
        thumbnailView.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().displayImage(this.thumbnailPath, thumbnailView, new SimpleImageLoadingListener());
    }

    @Override
    public void onClick(View v) {
        // Handle play/pause button click
        if (player != null) {
            if (player.isPlaying()) {
                pauseVideo();
            } else {
                startVideo();
            }
        }
    }

    public void pauseVideo() {
        if (player != null) {
            // Pause the player
            player.pause();
            playIcon.setVisibility(View.VISIBLE);
            stopLoop();
        }
    }

    public void startVideo() {
        if (player != null) {
            // The pulsing loading icon shows only while the player is not ready;
            // onIsPlayingChanged clears it.
            if (!player.isReady()) {
                loadingIcon.setVisibility(View.VISIBLE);
                startLoadingIconAnimation();
            }
            player.play();
            playIcon.setVisibility(View.GONE);
            scheduleLoop();
        }
    }

    /**
     * Without a composition no loop runs. With start 2.0 and end 5.0, every 100 ms a position of
     * 5.0 or more seeks back to 2.0; the runnable reposts itself until stopLoop.
     */
    private void scheduleLoop() {
        if (composition == null) {
            return;
        }
        Runnable loopRunnable = new Runnable() {
            @Override
            public void run() {
                double endTrimTimecode = composition.getEndTime();
                double currentTimecode = player.getContentPosition();
                if (currentTimecode >= endTrimTimecode) {
                    player.seekTo(getStartPosition());
                }
                loopHandler.postDelayed(this, 100);
            }
        };
        loopHandler.post(loopRunnable);
    }

    private void stopLoop() {
        // A null token removes every pending callback on this handler, which ends the trim loop.
        loopHandler.removeCallbacksAndMessages(null);
    }

    private void startLoadingIconAnimation() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_pulse);
        animation.setRepeatCount(Animation.INFINITE);
        loadingIcon.startAnimation(animation);
    }

    private void clearLoadingAnimation() {
        loadingIcon.setVisibility(View.GONE);
        loadingIcon.clearAnimation();
    }

    /**
     * Does nothing when no player exists; contentUri is already updated, so the next preparePlayer
     * uses the new video.
     */
    private void changeVideo() {
        if (player != null) {
            player.stop();
            player.setContentUri(contentUri);
            player.seekTo(getStartPosition());
            player.prepare();
            playerNeedsPrepare = false;
        }
    }

    private double getStartPosition() {
        if (composition != null) {
            return composition.getStartTime();
        }
        return 0;
    }

    /**
     * Creates the player only once; a later call re-prepares only after an error has set
     * playerNeedsPrepare.
     */
    private void preparePlayer() {
        if (player == null) {
            player = new VideoPlayer(getContext());
            player.setListener(this);
            player.setContentUri(contentUri);
            player.seekTo(playerPosition);
            playerNeedsPrepare = true;
        }
        if (playerNeedsPrepare) {
            player.prepare();
            playerNeedsPrepare = false;
        }
    }

    public void releasePlayer() {
        if (player != null) {
            // The position is saved before release so a player created later resumes from it.
            playerPosition = player.getContentPosition();
            player.release();
            player = null;
            stopLoop();
        }
    }

    // VideoPlayer.Listener implementation

    @Override
    public void onStateChanged(boolean playWhenReady, VideoPlayer.State playbackState) {
        String text = "playWhenReady=" + playWhenReady + ", playbackState=";
        switch (playbackState) {
            case STATE_BUFFERING:
                text += "buffering";
                break;
            case STATE_ENDED:
                // Without a composition the player rewinds to 0 when it ends; with one, the trim
                // loop handles rewinding.
                if (composition == null) {
                    player.seekTo(0);
                }
                text += "ended";
                break;
            case STATE_IDLE:
                text += "idle";
                break;
            case STATE_READY:
                text += "ready";
                break;
            default:
                text += "unknown";
                break;
        }
        Log.d(TAG, "onStateChanged: " + text);
    }

    @Override
    public void onError(String errorMessage) {

        // display error message if exists
        if (this.displayErrors && errorMessage != null) {
            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
        // The next preparePlayer call, made when a surface becomes available, prepares again after
        // the failure.
        playerNeedsPrepare = true;
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        updateTextureSizes(width, height, unappliedRotationDegrees);
    }

    @Override
    public void onIsPlayingChanged(boolean playing) {
        if (playing) {
            // Hide the thumbnail if we're playing
            thumbnailView.setVisibility(View.GONE);
            clearLoadingAnimation();
        }
    }

    public void updateTextureSizes(int videoWidth, int videoHeight, int unappliedRotationDegrees) {
        // Zero or negative sizes are skipped, so no matrix is computed from an unmeasured view.
        if (videoWidth > 0 && videoHeight > 0) {
            MissionUtil.updateTextureMatrix(textureView, videoWidth, videoHeight, unappliedRotationDegrees, composition);
        }
    }

    // TextureView.SurfaceTextureListener implementation

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        preparePlayer();
        if (player != null) {
            player.setSurface(new Surface(surface));
        }
        // Uses the view's own size with no rotation at first; onVideoSizeChanged later passes the
        // real video size and rotation.
        updateTextureSizes(width, height, 0);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Do nothing.
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (player != null) {
            player.clearSurface();
            releasePlayer();
        }
        // Returning true tells TextureView the SurfaceTexture may be released now that the player
        // no longer holds it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Do nothing.
    }
}
