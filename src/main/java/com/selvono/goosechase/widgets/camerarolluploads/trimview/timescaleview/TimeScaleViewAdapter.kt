package com.selvono.goosechase.widgets.camerarolluploads.trimview.timescaleview

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selvono.goosechase.R
import kotlin.math.floor
import kotlin.math.min

/**
 * Position 0 is a left padding spacer and the last position is a right padding spacer. Positions
 * in between are ticks spaced splitDuration seconds apart.
 */
internal class TimeScaleViewAdapter(private val duration: Double, private val width: Int, private val leftPadding: Int, private val rightPadding: Int) : RecyclerView.Adapter<TimeScaleViewAdapter.ViewHolder>() {

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder.
    class ViewHolder(val view: TimeScaleViewCell) : RecyclerView.ViewHolder(view)

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeScaleViewAdapter.ViewHolder {
        val cell = TimeScaleViewCell(parent.context)
        cell.layoutParams = ViewGroup.LayoutParams(
                cellWidth(),
                ViewGroup.LayoutParams.MATCH_PARENT)
        return ViewHolder(cell)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // - replace the contents of the view with that element
        if (position == 0) {
            holder.view.setTime(null)

            val layoutParams = holder.view.layoutParams
            layoutParams.width = leftPadding
            holder.view.layoutParams = layoutParams

            holder.view.findViewById<View>(R.id.dotView).visibility = View.INVISIBLE
        } else if(position == itemCount - 1) {
            holder.view.setTime(null)

            val layoutParams = holder.view.layoutParams
            layoutParams.width = rightPadding
            holder.view.layoutParams = layoutParams

            holder.view.findViewById<View>(R.id.dotView).visibility = View.INVISIBLE
        }
        else {
            val i = position - 1

            // Only every fifth tick gets a time label, e.g. tick 10 at two-second spacing shows 20
            // s.
            if (i % highlights() == 0) {
                val t = i * splitDuration()
                holder.view.setTime(t)
            } else {
                holder.view.setTime(null)
            }

            val layoutParams = holder.view.layoutParams
            layoutParams.width = cellWidth()
            holder.view.layoutParams = layoutParams

            holder.view.findViewById<View>(R.id.dotView).visibility = View.VISIBLE
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        // There are numberOfSplits + 1 ticks (0 through numberOfSplits), plus two spacers.
        return numberOfSplits() + 3
    }

    private fun numberOfSplits(): Int
    {
        // Up to 20 s there is one tick per second, with the count rounded up to a multiple of 5,
        // e.g. 12.3 gives 15. Above 20 s there is one tick per two seconds, e.g. 25 gives 26 / 2 =
        // 13.
        return if(duration <= 20)
            duration.roundUp(5)
        else
            duration.roundUp(2) / 2
    }

    private fun splitDuration(): Double
    {
        return if(duration <= 20)
            1.0
        else
            2.0
    }

    private fun visibleSplits(): Int
    {
        // At most 30 s is visible at once, e.g. 60 s gives min(30, 15) + 1 = 16 ticks.
        return 1 + min(
            numberOfSplits(),
            floor(maxVisibleDuration() / splitDuration()).toInt()
        )
    }

    fun cellWidth(): Int
    {
        // For example, width 1000 with paddings of 60 leaves 880 / 16, which floors to 55 px per
        // cell.
        val floatVal = (width - leftPadding - rightPadding).toDouble() / visibleSplits()
        return floor(floatVal).toInt()
    }

    fun contentWidth(): Int
    {
        // This is the real duration, not the rounded one, e.g. 25 s at 55 px gives 12.5 * 55 =
        // 687.
        return ((duration / splitDuration()) * cellWidth()).toInt()
    }

    fun containerWidth(): Int
    {
        // itemCount - 2 is the number of ticks, not counting the spacers.
        return leftPadding + (itemCount - 2) * cellWidth() + rightPadding
    }

    // Custom settings
    private fun highlights(): Int
    {
        return 5
    }

    private fun maxVisibleDuration(): Int
    {
        return 30
    }
}
