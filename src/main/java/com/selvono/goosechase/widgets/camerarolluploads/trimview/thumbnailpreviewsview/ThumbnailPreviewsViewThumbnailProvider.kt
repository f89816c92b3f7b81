/*
 * Supplies the optional bitmap shown for a given time position.
 */
package com.selvono.goosechase.widgets.camerarolluploads.trimview.thumbnailpreviewsview

import android.graphics.Bitmap

interface ThumbnailPreviewsViewThumbnailProvider {
    suspend fun thumbnail(time: Double): Bitmap?
}
