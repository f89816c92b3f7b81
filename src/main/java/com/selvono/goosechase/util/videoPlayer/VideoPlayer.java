/*
 * Wraps an ExoPlayer instance so callers drive playback in seconds and get its events through the
 * nested Listener instead of ExoPlayer's own callback types. The constructor builds the player and
 * registers this object for both playback and video-size events. Each override forwards its event
 * to the listener when one is set. Callers attach a surface, set a content URI, call prepare and
 * then play, and call release when done; seek and position values are converted between seconds
 * and the player's milliseconds.
 */
package com.selvono.goosechase.util.videoPlayer;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.video.VideoListener;
import com.selvono.goosechase.R;

public class VideoPlayer implements Player.EventListener, VideoListener {

    private static final String TAG = "VideoPlayer";

    /**
     * Receives the translated player events; all four callbacks are skipped while no listener is
     * set, so events arriving before setListener are dropped.
     */
    public interface Listener {

        void onStateChanged(boolean fullscreen, State newState);

        void onVideoSizeChanged(int videoWidth, int videoHeight, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onIsPlayingChanged(boolean isPlaying);

        void onError(String error);
    }

    /**
     * Mirrors ExoPlayer's four playback states so listeners need no ExoPlayer types.
     */
    public enum State {
        STATE_IDLE,
        STATE_BUFFERING,
        STATE_READY,
        STATE_ENDED
    }

    private final SimpleExoPlayer player;
    private Listener listener;
    private final Context context;

    public VideoPlayer(Context context) {
        this.context = context;
        player = new SimpleExoPlayer.Builder(context)
                .build();
        // Exact seeking lands on the requested position rather than on a nearby sync frame.
        player.setSeekParameters(SeekParameters.EXACT);
        player.addListener(this);
        player.addVideoListener(this);
    }

    public void setSurface(Surface surface) {
        player.setVideoSurface(surface);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setContentUri(Uri contentUri) {
        MediaItem mediaItem = MediaItem.fromUri(contentUri);
        player.setMediaItem(mediaItem);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void prepare() {
        player.prepare();
    }

    public void play() {
        player.play();
    }

    public void pause() {
        player.pause();
    }

    public void stop() {
        player.stop();
    }

    public void release() {
        // After release the underlying player must not be used again, so this wrapper is finished
        // too.
        player.release();
    }

    public boolean isReady() {
        return player.getPlaybackState() == Player.STATE_READY;
    }

    public void seekTo(double timeInSeconds){
        // Converts to milliseconds and truncates, so 1.5 s becomes 1500 ms and 2.0009 s becomes
        // 2000 ms.
        player.seekTo((long) (timeInSeconds * 1000));
    }

    public void clearSurface(){
        player.clearVideoSurface();
    }

    public double getContentPosition(){
        // Dividing by 1000.0 keeps the fraction, so 1234 ms is returned as 1.234 s.
        return player.getContentPosition() / 1000.0;
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // Defaults to idle, so a state code not matched below is still reported as idle.
        State newState = State.STATE_IDLE;
        switch (playbackState) {
            case Player.STATE_IDLE:
                newState = State.STATE_IDLE;
                break;
            case Player.STATE_BUFFERING:
                newState = State.STATE_BUFFERING;
                break;
            case Player.STATE_READY:
                newState = State.STATE_READY;
                break;
            case Player.STATE_ENDED:
                newState = State.STATE_ENDED;
                break;
        }
        if (listener != null) {
            // The fullscreen flag is always passed as false from here.
            listener.onStateChanged(false, newState);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

        // Stays null for an error type not matched below, so listeners must accept a null message.
        String message = null;
        switch (error.type){
            case ExoPlaybackException.TYPE_REMOTE:
                message = context.getString(R.string.player_remote_error);
                break;
            case ExoPlaybackException.TYPE_OUT_OF_MEMORY:
                message = context.getString(R.string.player_out_of_memory_error);
                break;
            case ExoPlaybackException.TYPE_TIMEOUT:
                message = context.getString(R.string.player_timeout_error);
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                message = context.getString(R.string.player_renderer_error);
                break;
            case ExoPlaybackException.TYPE_SOURCE:
                message =  context.getString(R.string.player_source_error);
                break;
            case ExoPlaybackException.TYPE_UNEXPECTED:
                message = context.getString(R.string.player_unexpected_error);
                break;
        }

        if (listener != null) {
            listener.onError(message);
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (listener != null) {
            listener.onIsPlayingChanged(isPlaying);
        }
    }

    @Override
    public void onVideoSizeChanged(int videoWidth, int videoHeight, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        if (listener != null) {
            listener.onVideoSizeChanged(videoWidth, videoHeight, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

}
