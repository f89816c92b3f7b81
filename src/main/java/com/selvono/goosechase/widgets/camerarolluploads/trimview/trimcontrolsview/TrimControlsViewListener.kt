/*
 * Receives trim changes from TrimControlsView, which passes itself and the change kind.
 */
package com.selvono.goosechase.widgets.camerarolluploads.trimview.trimcontrolsview

import com.selvono.goosechase.widgets.camerarolluploads.trimview.TrimView

interface TrimControlsViewListener {
    fun onTrimControlsViewChange(trimControlsView: TrimControlsView, change: TrimView.Change)
}
