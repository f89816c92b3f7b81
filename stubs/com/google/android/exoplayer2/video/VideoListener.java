/*
 * Stand-in for ExoPlayer 2's VideoListener (com.google.android.exoplayer2.video, not served by
 * Maven Central): told the size of the video once the player knows it.
 */
package com.google.android.exoplayer2.video;

public interface VideoListener {
    default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }
}
