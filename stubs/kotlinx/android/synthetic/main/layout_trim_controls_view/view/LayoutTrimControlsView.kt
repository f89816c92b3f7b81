/*
 * Stand-in for the views that Kotlin Android Extensions (kotlinx.android.synthetic, a Gradle-only
 * compiler plugin that no Maven build has) would make for layout_trim_controls_view: each
 * property finds its view by id inside the view it is read on, once, and keeps it in that view's cache.
 */
package kotlinx.android.synthetic.main.layout_trim_controls_view.view

import android.view.View
import android.widget.Space
import androidx.constraintlayout.widget.ConstraintLayout
import com.selvono.goosechase.R
import kotlinx.android.synthetic.cachedView

private fun <T : View> View.find(id: Int): T = cachedView(R.layout.layout_trim_controls_view, id)

val View.contentView: View
    get() = find(R.id.contentView)

val View.leftHandlerView: ConstraintLayout
    get() = find(R.id.leftHandlerView)

val View.rightHandlerView: ConstraintLayout
    get() = find(R.id.rightHandlerView)

val View.centerView: View
    get() = find(R.id.centerView)

val View.playhead: View
    get() = find(R.id.playhead)

val View.leftSpace: Space
    get() = find(R.id.leftSpace)

val View.rightSpace: Space
    get() = find(R.id.rightSpace)
