/*
 * Lets the user pick a photo or video through a system chooser and reports the result. pickMedia
 * stores the success and failure lambdas and starts the picker with requestCode. The hosting
 * Activity must pass the matching onActivityResult data to handleResult, which classifies the
 * returned Uri and calls one of the stored lambdas, logging every outcome to Analytics.
 */
package com.selvono.goosechase.usecases

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.core.app.ActivityCompat
import com.selvono.goosechase.analytics.Analytics

class PickMediaFromCameraRollUseCase(private var activity: Activity, private var type: MEDIA_TYPE) {
    val requestCode = 2384
    private var success: ((MEDIA_TYPE, Uri) -> Void)? = null
    private var failure: (() -> Void)? = null

    fun pickMedia (success: (MEDIA_TYPE, Uri) -> Void, failure: () -> Void) {
        this.success = success
        this.failure = failure

        val intent = Intent()
        intent.type = intentType()
        intent.action = Intent.ACTION_PICK
        intent.putExtra(Intent.EXTRA_MIME_TYPES, intentMimeTypes())
        ActivityCompat.startActivityForResult(
            activity, Intent.createChooser(intent, "Select Picture"),
            requestCode, null
        )
    }

    /**
     * resultCode is not checked against requestCode here, so the caller must filter. If pickMedia
     * was never called, the lambdas are null and only the Analytics event is recorded.
     */
    fun handleResult(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            val uri: Uri? = data?.data

            if (uri != null) {
                if (uri.toString().contains("image")) {
                    Analytics.getInstance().trackPickMediaFromCameraRollUseCaseHandleResult(resultCode, true, uri, MEDIA_TYPE.PHOTO)
                    this.success?.invoke(MEDIA_TYPE.PHOTO, uri)
                }
                else if (uri.toString().contains("video")) {
                    Analytics.getInstance().trackPickMediaFromCameraRollUseCaseHandleResult(resultCode, true, uri, MEDIA_TYPE.VIDEO)
                    this.success?.invoke(MEDIA_TYPE.VIDEO, uri)
                }
                else {
                    Analytics.getInstance().trackPickMediaFromCameraRollUseCaseHandleResult(resultCode, false, uri, null)
                    this.failure?.invoke()
                }
            }
            else {
                Analytics.getInstance().trackPickMediaFromCameraRollUseCaseHandleResult(resultCode, false, null, null)
                this.failure?.invoke()
            }
        }
        else {
            Analytics.getInstance().trackPickMediaFromCameraRollUseCaseHandleResult(resultCode, false, null, null)
            this.failure?.invoke()
        }
    }

    /**
     * PHOTO_AND_VIDEO uses the wildcard type, while intentMimeTypes passes both image and video
     * MIME types in EXTRA_MIME_TYPES.
     */
    private fun intentType(): String {
        return when (this.type) {
            MEDIA_TYPE.PHOTO -> "image/*"
            MEDIA_TYPE.VIDEO -> "video/*"
            MEDIA_TYPE.PHOTO_AND_VIDEO -> "*/*"
        }
    }

    private fun intentMimeTypes(): Array<String> {
        return when (this.type) {
            MEDIA_TYPE.PHOTO -> arrayOf("image/*")
            MEDIA_TYPE.VIDEO -> arrayOf("video/*")
            MEDIA_TYPE.PHOTO_AND_VIDEO -> arrayOf("image/*", "video/*")
        }
    }
}
