/*
 * Callback contract through which a CropView reports state changes and crop rectangle updates.
 */
package com.selvono.goosechase.widgets.camerarolluploads.cropview

import android.graphics.Rect

interface CropViewListener {
    fun cropViewDidChangeState(cropView: CropView, state: CropView.State)
    fun cropViewDidChangeCropRect(cropView: CropView, frame: Rect)
}
