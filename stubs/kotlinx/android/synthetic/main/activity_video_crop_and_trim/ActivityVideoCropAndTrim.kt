/*
 * Stand-in for the views that Kotlin Android Extensions (kotlinx.android.synthetic, a Gradle-only
 * compiler plugin that no Maven build has) would make for activity_video_crop_and_trim: each
 * property finds its view by id in the activity.
 */
package kotlinx.android.synthetic.main.activity_video_crop_and_trim

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.selvono.goosechase.R
import com.selvono.goosechase.widgets.camerarolluploads.cropview.CropView
import com.selvono.goosechase.widgets.camerarolluploads.trimview.TrimView

val Activity.toolbar: Toolbar
    get() = findViewById(R.id.toolbar)

val Activity.cropView: CropView
    get() = findViewById(R.id.cropView)

val Activity.trimView: TrimView
    get() = findViewById(R.id.trimView)

val Activity.playButton: View
    get() = findViewById(R.id.playButton)
