/*
 * Turns a source bitmap into a cropped, optionally mirrored and size-capped image following an
 * ImageComposition. composeImage clamps the frame to the bitmap bounds, then crops and mirrors in
 * one createBitmap call, then scales down only if a side exceeds targetSize.
 */
package com.selvono.goosechase.usecases

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import com.selvono.goosechase.model.ImageComposition
import kotlin.math.max
import kotlin.math.min

class ComposeImageUseCase(private val targetSize: Int) {
    fun composeImage(source: Bitmap, composition: ImageComposition): Bitmap {
        val cropRect = Rect(
            max(0, composition.frame.left), max(0, composition.frame.top),
            min(composition.frame.right, source.width), min(composition.frame.bottom, source.height)
        )

        val composedImage = cropImage(source, cropRect, composition.mirrored)
        return scaleDownImage(composedImage)
    }

    private fun cropImage(source: Bitmap, frame: Rect, flipHorizontal: Boolean): Bitmap {
        val matrix = Matrix()
        matrix.postScale(
            if (flipHorizontal) -1f else 1f, 1f,
            source.width / 2f, source.height / 2f
        )
        return Bitmap.createBitmap(
            source,
            frame.left,
            frame.top,
            frame.width(),
            frame.height(),
            matrix,
            true
        )
    }

    /**
     * Any side above targetSize gives an exact targetSize by targetSize bitmap, whatever the
     * aspect ratio. With targetSize 1080, a 1200x900 crop becomes 1080x1080, while a 1000x900 crop
     * is returned unchanged.
     */
    private fun scaleDownImage(source: Bitmap): Bitmap =
        if (source.width > this.targetSize || source.height > this.targetSize) Bitmap.createScaledBitmap(
            source,
            this.targetSize,
            this.targetSize,
            true
        ) else source
}
