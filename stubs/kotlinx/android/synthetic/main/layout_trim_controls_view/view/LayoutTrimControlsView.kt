/*
 * Stand-in for the views that Kotlin Android Extensions (kotlinx.android.synthetic, a Gradle-only
 * compiler plugin that no Maven build has) would make for layout_trim_controls_view: each
 * property finds its view by id inside the view it is read on.
 */
package kotlinx.android.synthetic.main.layout_trim_controls_view.view

import android.view.View
import android.widget.Space
import androidx.constraintlayout.widget.ConstraintLayout
import com.selvono.goosechase.R

val View.contentView: View
    get() = findViewById(R.id.contentView)

val View.leftHandlerView: ConstraintLayout
    get() = findViewById(R.id.leftHandlerView)

val View.rightHandlerView: ConstraintLayout
    get() = findViewById(R.id.rightHandlerView)

val View.centerView: View
    get() = findViewById(R.id.centerView)

val View.playhead: View
    get() = findViewById(R.id.playhead)

val View.leftSpace: Space
    get() = findViewById(R.id.leftSpace)

val View.rightSpace: Space
    get() = findViewById(R.id.rightSpace)
