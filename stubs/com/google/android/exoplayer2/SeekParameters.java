/*
 * Stand-in for ExoPlayer 2's SeekParameters (com.google.android.exoplayer2, not served by Maven
 * Central): how far a seek may land from the asked position. The stand-in player always lands
 * exactly where it is asked.
 */
package com.google.android.exoplayer2;

public final class SeekParameters {

    public static final SeekParameters EXACT = new SeekParameters(0, 0);

    public final long toleranceBeforeUs;
    public final long toleranceAfterUs;

    public SeekParameters(long toleranceBeforeUs, long toleranceAfterUs) {
        this.toleranceBeforeUs = toleranceBeforeUs;
        this.toleranceAfterUs = toleranceAfterUs;
    }
}
