/*
 * Lays out a horizontal strip of square thumbnail cells whose side equals contentHeight, covering
 * contentWidth, with an empty spacer cell sized to each inset at both ends. Each middle cell maps
 * its pixel offset to a time within duration. It shows a bitmap for that time from
 * cachedThumbnails or fetches one from the provider on a background coroutine. Pending fetches are
 * tracked per holder so that rebinding or cancelPendingOperations can cancel them.
 */
package com.selvono.goosechase.widgets.camerarolluploads.trimview.thumbnailpreviewsview

import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.selvono.goosechase.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.ceil

internal class ThumbnailPreviewsViewAdapter(
    val contentWidth: Int,
    val contentHeight: Int,
    val duration: Double,
    val leftInset: Int,
    val rightInset: Int,
    val thumbnailProvider: ThumbnailPreviewsViewThumbnailProvider
) : RecyclerView.Adapter<ThumbnailPreviewsViewAdapter.ViewHolder>() {

    companion object {
        private const val TAG = "ThumbnailPreviewsViewA"
    }

    /**
     * Keyed by adapter position. Only non-null bitmaps are stored, so a failed fetch is retried on
     * the next bind.
     */
    internal val cachedThumbnails = HashMap<Int, Bitmap?>()
    /**
     * Holds at most one in-flight fetch per holder, so a recycled holder does not receive the
     * bitmap of the position it showed before.
     */
    private var jobs = HashMap<ViewHolder, Job>()
    private val scope = CoroutineScope(Dispatchers.Default)

    class ViewHolder(val view: ThumbnailCell) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val thumbnailCell = ThumbnailCell(parent.context)
        thumbnailCell.layoutParams = ViewGroup.LayoutParams(cellSize(), cellSize())
        return ViewHolder(thumbnailCell)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        jobs[holder]?.apply {
            cancel()
            jobs.remove(holder)
        }

        // The first and last positions are spacers with no image, whose widths come from the
        // insets.
        if (position == 0) {
            holder.view.findViewById<ImageView>(R.id.imageView).setImageResource(0)
            val lp = holder.view.layoutParams
            lp.width = leftInset
            holder.view.layoutParams = lp
        } else if (position == itemCount - 1) {
            holder.view.findViewById<ImageView>(R.id.imageView).setImageResource(0)
            val lp = holder.view.layoutParams
            lp.width = rightInset
            holder.view.layoutParams = lp
        } else {
            holder.view.setContentWidth(contentWidth(position))
            holder.view.findViewById<ImageView>(R.id.imageView).setImageResource(0)

            // Example: cell 100, contentWidth 450, duration 9.0, position 3 gives leftOffset 200
            // and offset 9.0 * 200 / 450 = 4.0.
            val leftOffset = (position - 1) * cellSize()
            val offset = duration * (leftOffset.toDouble() / contentWidth.toDouble())

            loadThumbnail(holder, position, offset)

            val lp = holder.view.layoutParams
            lp.width = cellSize()
            holder.view.layoutParams = lp
        }
    }

    private fun loadThumbnail(holder: ViewHolder, position: Int, time: Double) {
        cachedThumbnails[position]?.let { cachedThumbnail ->
            holder.view.findViewById<ImageView>(R.id.imageView).setImageBitmap(cachedThumbnail)
        } ?: run {
            // The fetch runs on Dispatchers.Default, while the image and the cache are touched
            // only on the main thread.
            val job = scope.launch {
                val thumbnail = thumbnailProvider.thumbnail(time)
                withContext(Dispatchers.Main) {
                    holder.view.findViewById<ImageView>(R.id.imageView).also { imageView ->
                        imageView.setImageBitmap(thumbnail)
                        thumbnail?.let {
                            cachedThumbnails[position] = it
                        }
                    }
                }
            }
            jobs[holder] = job
        }
    }

    override fun getItemCount(): Int {
        // Example: 450 / 100 rounds up to 5 thumbnail cells, plus 2 spacers, for 7 items.
        return ceil(contentWidth.toDouble() / cellSize()).toInt() + 2
    }

    private fun cellSize(): Int {
        return contentHeight
    }

    private fun contentWidth(position: Int): Int {
        // The final thumbnail cell takes the leftover width, for example 450 % 100 = 50, or a full
        // cell when nothing is left over.
        return if (position == itemCount - 2) {
            // last view
            (contentWidth % cellSize()).takeIf { it > 0 } ?: cellSize()
        } else {
            cellSize()
        }
    }

    /**
     * Cancels and forgets every pending fetch, but already cached bitmaps are kept.
     */
    fun cancelPendingOperations() {
        jobs.values.forEach { it.cancel() }
        jobs = hashMapOf()
    }

}
