/*
 * Shows a horizontal RecyclerView of tick cells for a time scale, and reports its geometry so
 * other views can line up with the ticks. After inflation, the caller sets duration and the
 * paddings, then calls initRecyclerView once the list has been measured. contentWidth, leftInset
 * and rightInset all read the adapter, so calling them before initRecyclerView throws
 * UninitializedPropertyAccessException.
 */
package com.selvono.goosechase.widgets.camerarolluploads.trimview.timescaleview

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selvono.goosechase.R
import kotlin.math.ceil

class TimeScaleView : ConstraintLayout {

    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: TimeScaleViewAdapter

    var duration: Double = 0.0
    var leftPadding: Int = 60
    var rightPadding: Int = 60

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        inflate(context, R.layout.layout_time_scale_view, this)
    }

    fun initRecyclerView()
    {
        viewManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // The adapter copies duration, the paddings and the list's current width when it is built,
        // so it keeps those values until initRecyclerView runs again; the width is 0 if the list
        // has not been laid out yet.
        viewAdapter = TimeScaleViewAdapter(duration, findViewById<RecyclerView>(R.id.recyclerView).width, leftPadding, rightPadding)

        findViewById<RecyclerView>(R.id.recyclerView).apply {
            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter

        }
    }

    fun contentWidth(): Int
    {
        return this.viewAdapter.contentWidth()
    }

    fun leftInset(): Int
    {
        // For example, leftPadding 60 and a cell width of 40 give 60 + 20 = 80.
        return  this.leftPadding + this.viewAdapter.cellWidth() / 2
    }

    fun rightInset(): Int
    {
        // This is the container width left over after the left inset and the content. For example,
        // a container of 700, a left inset of 80 and content of 600 leave 20.
        return this.viewAdapter.containerWidth() - this.leftInset() - this.contentWidth()
    }

    companion object {

        private val TAG = "TimeScaleView"
    }
}

// Rounds up to the next multiple of number
internal fun Double.roundUp(number: Int): Int
{
    // For example, 13.2.roundUp(5) gives ceil(2.64) = 3, so 5 * 3 = 15; an exact multiple such as
    // 20.0 stays at 20.
    return (number * ceil(this / number)).toInt()
}
