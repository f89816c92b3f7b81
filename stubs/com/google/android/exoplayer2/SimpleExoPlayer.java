/*
 * Stand-in for ExoPlayer 2's SimpleExoPlayer (com.google.android.exoplayer2, API of 2.12/2.13),
 * which Maven Central does not serve; its renderers need MediaCodec and draw on a device. This
 * media player keeps the state the app reads and draws no frames: prepare goes to BUFFERING and,
 * on the main looper, to READY (or reports a source error when a local file can't be read);
 * play and pause report onIsPlayingChanged; the position runs on the system clock while playing,
 * seekTo moves it, and the media ends (ENDED) at its duration. Duration, size and rotation are
 * read from local media with MediaMetadataRetriever; remote media have an unknown duration.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.video.VideoListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer(context);
        }
    }

    private static final long UNKNOWN = -1;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<VideoListener> videoListeners = new CopyOnWriteArrayList<>();

    private MediaItem mediaItem;
    private SeekParameters seekParameters = SeekParameters.EXACT;
    private Surface surface;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean reportedIsPlaying;
    private boolean released;
    /** Counts preparations, so a stale one that finishes later is dropped. */
    private int preparation;

    private long durationMs = UNKNOWN;
    private int videoWidth;
    private int videoHeight;
    private int rotationDegrees;

    /** The position when the clock last started or stopped. */
    private long positionMs;
    /** The system time at which positionMs was taken. */
    private long positionTakenAt;

    private final Runnable endOfMedia = new Runnable() {
        @Override
        public void run() {
            syncPosition();
            positionMs = durationMs;
            setState(STATE_ENDED);
        }
    };

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setSeekParameters(SeekParameters seekParameters) {
        this.seekParameters = seekParameters != null ? seekParameters : SeekParameters.EXACT;
    }

    public void addListener(EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.addIfAbsent(listener);
    }

    public void setVideoSurface(Surface surface) {
        this.surface = surface;
    }

    public void clearVideoSurface() {
        this.surface = null;
    }

    /**
     * Replaces what is played. The player goes back to IDLE until it is prepared again.
     */
    public void setMediaItem(MediaItem mediaItem) {
        if (released) {
            return;
        }
        syncPosition();
        this.mediaItem = mediaItem;
        preparation++;
        handler.removeCallbacks(endOfMedia);
        durationMs = UNKNOWN;
        videoWidth = 0;
        videoHeight = 0;
        rotationDegrees = 0;
        positionMs = 0;
        setState(STATE_IDLE);
    }

    public void prepare() {
        if (released || state != STATE_IDLE) {
            return;
        }
        final MediaItem item = mediaItem;
        final int thisPreparation = ++preparation;
        setState(STATE_BUFFERING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released || thisPreparation != preparation) {
                    return;
                }
                if (item == null) {
                    // Nothing to play: the empty playlist has ended at once.
                    setState(STATE_ENDED);
                    return;
                }
                try {
                    readMedia(item.uri);
                } catch (IOException e) {
                    setState(STATE_IDLE);
                    ExoPlaybackException error = ExoPlaybackException.createForSource(e);
                    for (EventListener listener : listeners) {
                        listener.onPlayerError(error);
                    }
                    return;
                }
                if (durationMs != UNKNOWN && positionMs > durationMs) {
                    positionMs = durationMs;
                }
                setState(STATE_READY);
                if (videoWidth > 0 && videoHeight > 0) {
                    for (VideoListener listener : videoListeners) {
                        listener.onVideoSizeChanged(videoWidth, videoHeight, rotationDegrees, 1f);
                    }
                }
            }
        });
    }

    public boolean isPlaying() {
        return playWhenReady && state == STATE_READY;
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    /**
     * Stops playback and goes back to IDLE; the media and the position are kept for the next
     * prepare.
     */
    public void stop() {
        if (released) {
            return;
        }
        syncPosition();
        preparation++;
        handler.removeCallbacks(endOfMedia);
        setState(STATE_IDLE);
    }

    public void release() {
        if (released) {
            return;
        }
        syncPosition();
        released = true;
        preparation++;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        videoListeners.clear();
        surface = null;
        state = STATE_IDLE;
        reportedIsPlaying = false;
    }

    public int getPlaybackState() {
        return state;
    }

    public void seekTo(long positionMs) {
        if (released) {
            return;
        }
        syncPosition();
        long target = Math.max(positionMs, 0);
        if (durationMs != UNKNOWN) {
            target = Math.min(target, durationMs);
        }
        this.positionMs = target;
        if (state == STATE_ENDED) {
            // Leaving the end: the media is buffered again from the new position.
            final int thisPreparation = ++preparation;
            setState(STATE_BUFFERING);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!released && thisPreparation == preparation) {
                        setState(STATE_READY);
                    }
                }
            });
        } else {
            scheduleEnd();
        }
    }

    public long getContentPosition() {
        if (!isPlaying()) {
            return positionMs;
        }
        long position = positionMs + (SystemClock.uptimeMillis() - positionTakenAt);
        if (durationMs != UNKNOWN) {
            position = Math.min(position, durationMs);
        }
        return position;
    }

    private void setPlayWhenReady(boolean playWhenReady) {
        if (released || this.playWhenReady == playWhenReady) {
            return;
        }
        syncPosition();
        this.playWhenReady = playWhenReady;
        reportIsPlaying();
        scheduleEnd();
    }

    private void setState(int newState) {
        syncPosition();
        if (state != newState) {
            state = newState;
            for (EventListener listener : listeners) {
                listener.onPlaybackStateChanged(newState);
            }
        }
        reportIsPlaying();
        scheduleEnd();
    }

    private void reportIsPlaying() {
        boolean playing = isPlaying();
        if (playing != reportedIsPlaying) {
            reportedIsPlaying = playing;
            for (EventListener listener : listeners) {
                listener.onIsPlayingChanged(playing);
            }
        }
    }

    /** Takes the running clock's position, so the clock can start or stop from here. */
    private void syncPosition() {
        positionMs = getContentPosition();
        positionTakenAt = SystemClock.uptimeMillis();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endOfMedia);
        if (isPlaying() && durationMs != UNKNOWN) {
            handler.postDelayed(endOfMedia, Math.max(durationMs - getContentPosition(), 0));
        }
    }

    /**
     * Checks that local media can be opened and reads their duration, size and rotation. Remote
     * media are not fetched here; their duration stays unknown.
     */
    private void readMedia(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return;
        }
        if (scheme == null || "file".equals(scheme)) {
            File file = new File(uri.getPath());
            if (!file.canRead()) {
                throw new FileNotFoundException(file.getPath());
            }
        } else {
            ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            if (descriptor == null) {
                throw new FileNotFoundException(uri.toString());
            }
            descriptor.close();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (scheme == null || "file".equals(scheme)) {
                retriever.setDataSource(uri.getPath());
            } else {
                retriever.setDataSource(context, uri);
            }
            durationMs = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), UNKNOWN);
            videoWidth = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH), 0);
            videoHeight = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT), 0);
            rotationDegrees = (int) parse(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION), 0);
        } catch (RuntimeException e) {
            // Media the retriever cannot read still play, with an unknown duration and size.
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    private static long parse(String value, long fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
