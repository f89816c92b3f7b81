package com.selvono.goosechase.util

import android.media.MediaPlayer
import android.os.Build

/**
 * Using a mediaplayer and seek commands ensures that when we let the first seek command finish before initiating the next.
 *
 * It also requires that we check at the time of the first seek for the immediate next one to run
 */
class ThrottlingMediaPlayerSeeker(val mediaPlayer: MediaPlayer) {
    /**
     * The time of the seek in progress; lastSeekRequest holds the newest request, so any difference
     * means a newer position is still owed.
     */
    private var lastScheduledSeekRequest: Int = 0
    private var lastSeekRequest: Int = 0
    private var seeking: Boolean = false
    init {
        mediaPlayer.setOnSeekCompleteListener {
            seeking = false
            // Only the newest request is replayed; requests made during a seek overwrite each
            // other, so the positions in between are never sought.
            if (lastScheduledSeekRequest != lastSeekRequest) {
                seekAndThrottleIfNeeded(lastSeekRequest)
            }
        }
    }
    fun seekAndThrottleIfNeeded(time: Int) {
        lastSeekRequest = time
        if (seeking) {
            return
        }
        seeking = true
        lastScheduledSeekRequest = time

        // The seekTo overload that takes a mode exists only from API 26; older devices use the
        // default seek.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mediaPlayer.seekTo(time.toLong(), MediaPlayer.SEEK_CLOSEST)
        }else {
            mediaPlayer.seekTo(time)
        }
    }
}
