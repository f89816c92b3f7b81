/*
 * Receives TrimView readiness after setup and each forwarded handle change.
 */
package com.selvono.goosechase.widgets.camerarolluploads.trimview

interface TrimViewListener {
    fun onTrimViewReady(view: TrimView)
    fun onTrimViewChange(view: TrimView, change: TrimView.Change)
}
