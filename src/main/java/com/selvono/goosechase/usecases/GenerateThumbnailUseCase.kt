package com.selvono.goosechase.usecases

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import com.selvono.goosechase.model.VideoComposition
import kotlin.math.max
import kotlin.math.min

/**
 * The data source is set at construction, so a bad uri fails here rather than at the first frame
 * request. A full-size thumbnail ends the use: its retriever is released then.
 */
class GenerateThumbnailUseCase(private val context: Context, private val videoUri: Uri) {
    private val metadataRetriever: MediaMetadataRetriever = MediaMetadataRetriever()

    init {
        metadataRetriever.setDataSource(context, videoUri)
    }

    fun generateFullSizeThumbnailFromAsset(composition: VideoComposition, size: Int): Bitmap? {
        // OPTION_CLOSEST decodes the exact frame at startTime, not the nearest keyframe. Returns
        // null when no frame can be read. This frame is the last read of the use case, so the
        // retriever is released after it.
        val frame = metadataRetriever.getFrameAtTime(
            (composition.startTime * 1000 * 1000).toLong(), MediaMetadataRetriever.OPTION_CLOSEST
        )
        metadataRetriever.release()
        val thumbnail = frame ?: return null

        val croppedThumbnail = cropImage(
            thumbnail, Rect(
                max(0, composition.cropRect.left), max(0, composition.cropRect.top),
                min(composition.cropRect.right, thumbnail.width),
                min(composition.cropRect.bottom, thumbnail.height)
            )
        )

        // Stretched to size x size without filtering, ignoring the crop's aspect ratio.
        return resizeImage(croppedThumbnail, size, size)
    }

    fun generateSmallThumbnailFromAssetWithTime(time: Double): Bitmap? {
        // getScaledFrameAtTime needs API 27 and keeps aspect ratio within 100x100. The older path
        // centre-crops to exactly 100x100, so the shapes differ.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            metadataRetriever.getScaledFrameAtTime(
                (time * 1000 * 1000).toLong(),
                MediaMetadataRetriever.OPTION_PREVIOUS_SYNC,
                100,
                100
            )
        } else {
            val thumbnail =
                metadataRetriever.getFrameAtTime(
                    (time * 1000 * 1000).toLong(),
                    MediaMetadataRetriever.OPTION_PREVIOUS_SYNC
                ) ?: return null

            ThumbnailUtils.extractThumbnail(thumbnail, 100, 100)
        }
    }

    private fun resizeImage(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        return Bitmap.createScaledBitmap(bitmap, width, height, false)
    }

    private fun cropImage(source: Bitmap, frame: Rect): Bitmap {
        return Bitmap.createBitmap(source, frame.left, frame.top, frame.width(), frame.height())
    }
}
