/*
 * Stand-in for the views that Kotlin Android Extensions (kotlinx.android.synthetic, a Gradle-only
 * compiler plugin that no Maven build has) would make for activity_video_crop_and_trim: each
 * property finds its view by id in the activity once and keeps it in that activity's cache.
 */
package kotlinx.android.synthetic.main.activity_video_crop_and_trim

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.selvono.goosechase.R
import com.selvono.goosechase.widgets.camerarolluploads.cropview.CropView
import com.selvono.goosechase.widgets.camerarolluploads.trimview.TrimView
import kotlinx.android.synthetic.cachedView

private fun <T : View> Activity.find(id: Int): T = window.decorView.cachedView(R.layout.activity_video_crop_and_trim, id)

val Activity.toolbar: Toolbar
    get() = find(R.id.toolbar)

val Activity.cropView: CropView
    get() = find(R.id.cropView)

val Activity.trimView: TrimView
    get() = find(R.id.trimView)

val Activity.playButton: View
    get() = find(R.id.playButton)
