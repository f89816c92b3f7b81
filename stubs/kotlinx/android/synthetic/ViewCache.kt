/*
 * Part of the stand-in for Kotlin Android Extensions (kotlinx.android.synthetic, a Gradle-only
 * compiler plugin that no Maven build has): the cache of views found by id that the plugin keeps
 * in each activity and view. Here each owner's cache is a tag of its own view (an activity's decor
 * view, or the view itself), keyed by the layout's id, so a view once found stays reachable after
 * it has left the view tree.
 */
package kotlinx.android.synthetic

import android.util.SparseArray
import android.view.View

@Suppress("UNCHECKED_CAST")
fun <T : View> View.cachedView(layout: Int, id: Int): T {
    val cache = getTag(layout) as SparseArray<View>? ?: SparseArray<View>().also { setTag(layout, it) }
    return (cache.get(id) ?: findViewById<View>(id)?.also { cache.put(id, it) }) as T
}
