/*
 * Decides whether camera roll uploads are allowed for a mission. The mission's own setting must be
 * on, and then the Toggle flag camera_roll, which defaults to "disabled", must read exactly
 * "enabled".
 */
package com.selvono.goosechase.usecases

import android.content.Context
import cc.soham.toggle.CheckResponse
import cc.soham.toggle.Toggle
import com.selvono.goosechase.model.Mission

class CheckIfCameraRollUploadsIsEnabledUseCase(val context: Context) {
    abstract class Callback {
        open fun onFinished(cameraRollUploadsEnabled: Boolean) {}
    }

    fun isCameraRollUploadsEnabled(mission: Mission, callback: Callback) {
        // A mission that disallows uploads answers false at once, synchronously, without querying
        // the flag.
        if (!mission.isCameraRollUploadsEnabled) {
            callback.onFinished(false)
            return
        }

        Toggle.with(context)
                .check("camera_roll")
                .defaultState("disabled")
                .start(object : cc.soham.toggle.callbacks.Callback {
                    override fun onStatusChecked(checkResponse: CheckResponse) {
                        val cameraRollEnabled = (checkResponse.state) == "enabled"
                        callback.onFinished(cameraRollEnabled)
                    }
                })
    }
}
