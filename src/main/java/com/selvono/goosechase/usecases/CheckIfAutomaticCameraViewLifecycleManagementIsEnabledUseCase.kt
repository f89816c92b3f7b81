/*
 * Asks the Toggle library for the feature flag camera_view_automatic_lifecycle_management, with
 * "enabled" as its default state, and reports a Boolean to the caller's Callback once the check
 * finishes. The answer arrives asynchronously through onStatusChecked, so callers must act inside
 * onFinished rather than after the call returns.
 */
package com.selvono.goosechase.usecases

import android.content.Context
import cc.soham.toggle.CheckResponse
import cc.soham.toggle.Toggle

class CheckIfAutomaticCameraViewLifecycleManagementIsEnabledUseCase(val context: Context) {
    abstract class Callback {
        open fun onFinished(automaticCameraViewLifecycleManagementEnabled: Boolean) {}
    }

    fun isAutomaticCameraViewLifecycleManagementEnabled(callback: CheckIfAutomaticCameraViewLifecycleManagementIsEnabledUseCase.Callback) {
        Toggle.with(context)
                .check("camera_view_automatic_lifecycle_management")
                .defaultState("enabled")
                .start(object : cc.soham.toggle.callbacks.Callback {
                    override fun onStatusChecked(checkResponse: CheckResponse) {
                        // Only the exact string "enabled" counts as on.
                        val automaticLifecycleManagementEnabled = (checkResponse.state) == "enabled"
                        callback.onFinished(automaticLifecycleManagementEnabled)
                    }
                })
    }
}
