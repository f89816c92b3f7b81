/*
 * Transcodes a video Uri into a file at transcodedMediaPath with the Transcoder library, giving
 * the video track a targetSize by targetSize output at the given bitrate. With a VideoComposition
 * only the clip between its start and end times is kept; without one the whole video is used.
 * Before starting, a context note is added to Analytics for any following exception. Progress,
 * completion, failure and cancellation are forwarded to the listener field, and events that arrive
 * while it is null are dropped.
 */
package com.selvono.goosechase.usecases

import android.content.Context
import android.net.Uri
import com.selvono.goosechase.analytics.Analytics
import com.selvono.goosechase.model.VideoComposition
import com.otaliastudios.transcoder.Transcoder
import com.otaliastudios.transcoder.TranscoderListener
import com.otaliastudios.transcoder.source.ClipDataSource
import com.otaliastudios.transcoder.source.UriDataSource
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy

class ComposeVideoUseCase(
    private val context: Context,
    private val targetSize: Int,
    private val bitrate: Long
) {
    interface Listener {
        fun onTranscodeProgress(progress: Double)
        fun onTranscodeCompleted(successCode: Int)
        fun onTranscodeFailed(exception: Throwable)
        fun onTranscodeCanceled()
    }

    companion object {
        private const val TAG = "ComposeVideoUseCase"
    }

    /**
     * Read at each event rather than captured, so a listener set or cleared after transcode starts
     * takes effect for later events.
     */
    var listener: Listener? = null

    fun transcode(videoUri: Uri, composition: VideoComposition?, transcodedMediaPath: String) {
        val transcoder = Transcoder.into(transcodedMediaPath)

        when {
            composition != null -> {
                Analytics.getInstance().addContextForNextException("transcode with composition")

                val dataSource = UriDataSource(context, videoUri)
                // Times are seconds converted to microseconds for ClipDataSource; a startTime of
                // 1.5 becomes 1,500,000.
                transcoder.addDataSource(
                    ClipDataSource(
                        dataSource,
                        (composition.startTime * 1000 * 1000).toLong(),
                        (composition.endTime * 1000 * 1000).toLong()
                    )
                )
                // exact gives both output sides the value targetSize, so the output frame is
                // square.
                transcoder.setVideoTrackStrategy(
                    DefaultVideoStrategy.exact(this.targetSize, this.targetSize)
                        .bitRate(this.bitrate).build()
                )
            }
            else -> {
                Analytics.getInstance().addContextForNextException("transcode without composition")

                transcoder.addDataSource(UriDataSource(context, videoUri))
                transcoder.setVideoTrackStrategy(
                    DefaultVideoStrategy.exact(this.targetSize, this.targetSize)
                        .bitRate(this.bitrate).build()
                )
            }
        }

        transcoder.setListener(object : TranscoderListener {
            override fun onTranscodeProgress(progress: Double) {
                listener?.onTranscodeProgress(progress)
            }

            override fun onTranscodeCompleted(successCode: Int) {
                this@ComposeVideoUseCase.listener?.onTranscodeCompleted(successCode)
            }

            override fun onTranscodeCanceled() {
                this@ComposeVideoUseCase.listener?.onTranscodeCanceled()
            }

            override fun onTranscodeFailed(exception: Throwable) {
                this@ComposeVideoUseCase.listener?.onTranscodeFailed(exception)
            }
        }).transcode()
    }
}
