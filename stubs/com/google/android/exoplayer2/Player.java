/*
 * Stand-in for ExoPlayer 2's Player (com.google.android.exoplayer2, API of 2.12/2.13), which Maven
 * Central does not serve; its renderers need MediaCodec. Holds the playback state constants and
 * the listener interface that SimpleExoPlayer reports to.
 */
package com.google.android.exoplayer2;

public interface Player {

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {
        default void onPlaybackStateChanged(int state) {
        }

        default void onIsPlayingChanged(boolean isPlaying) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }
    }
}
