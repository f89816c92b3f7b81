/*
 * Composes a time scale, a strip of thumbnails and trim handles into one trimming control, with
 * times in the same units as duration. setup() wires them in order: the time scale builds its list
 * first, then, after two 100 ms delays, its insets and content width are copied into the
 * thumbnails and trim controls, the view becomes visible and the listener gets onTrimViewReady.
 * Scrolling the time scale is mirrored onto the other two layers. Handle changes from
 * TrimControlsView are relayed to the listener, and after a finished drag the scale is scrolled to
 * keep the handles on screen.
 */
package com.selvono.goosechase.widgets.camerarolluploads.trimview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.selvono.goosechase.R
import com.selvono.goosechase.widgets.camerarolluploads.trimview.thumbnailpreviewsview.ThumbnailPreviewsView
import com.selvono.goosechase.widgets.camerarolluploads.trimview.thumbnailpreviewsview.ThumbnailPreviewsViewThumbnailProvider
import com.selvono.goosechase.widgets.camerarolluploads.trimview.timescaleview.TimeScaleView
import com.selvono.goosechase.widgets.camerarolluploads.trimview.trimcontrolsview.TrimControlsView
import com.selvono.goosechase.widgets.camerarolluploads.trimview.trimcontrolsview.TrimControlsViewListener

class TrimView : ConstraintLayout, TrimControlsViewListener {

    enum class Change {
        START_POSITION_CHANGING,
        START_POSITION_CHANGED,
        END_POSITION_CHANGING,
        END_POSITION_CHANGED,
    }

    companion object {
        private const val TAG:String = "TrimView"

    }

    var listener: TrimViewListener? = null
    var isReady:Boolean = false
    var duration:Double = 0.0
    /**
     * Scales the left handle's interval by duration; e.g. duration 20.0 with interval 0.25 gives
     * 5.0.
     */
    fun startTime(): Double {
        return duration * findViewById<TrimControlsView>(R.id.trimControlsView).leftHandlerInterval()
    }
    /**
     * Same scaling for the right handle, so both times only make sense once duration is set.
     */
    fun endTime(): Double {
        return duration * findViewById<TrimControlsView>(R.id.trimControlsView).rightHandlerInterval()
    }
    var thumbnailProvider: ThumbnailPreviewsViewThumbnailProvider? = null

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
        inflate(context, R.layout.layout_trim_view, this)
        // Stays hidden until the delayed steps in setup make it visible.
        setVisibility(INVISIBLE)
    }

    fun setShowsPlayhead(showsPlayhead: Boolean) {
        findViewById<TrimControlsView>(R.id.trimControlsView).setShowsPlayhead(showsPlayhead)
    }

    fun setPlayheadTime(time: Double) {
        // Inverse of startTime: time 3.0 over duration 12.0 gives interval 0.25; with duration
        // still 0.0 the Double division yields infinity or NaN instead of throwing.
        val interval = time / duration;
        findViewById<TrimControlsView>(R.id.trimControlsView).setPlayheadInterval(interval)
    }

    /**
     * Call after duration and thumbnailProvider are assigned, because the time scale needs
     * duration before building its list and the thumbnail list is skipped when no provider is set.
     */
    fun setup() {

        findViewById<TimeScaleView>(R.id.timeScaleView).duration = duration
        // The first delay lets the time scale be laid out before its list is built; the second
        // lets that list settle so its insets and content width can be read and shared.
        postDelayed({
            findViewById<TimeScaleView>(R.id.timeScaleView).initRecyclerView()
            val contentWidth = findViewById<TimeScaleView>(R.id.timeScaleView).contentWidth()
            postDelayed({
                findViewById<ThumbnailPreviewsView>(R.id.thumbnailPreviewsView).thumbnailProvider = thumbnailProvider
                findViewById<ThumbnailPreviewsView>(R.id.thumbnailPreviewsView).leftInset = findViewById<TimeScaleView>(R.id.timeScaleView).leftInset()
                findViewById<ThumbnailPreviewsView>(R.id.thumbnailPreviewsView).rightInset = findViewById<TimeScaleView>(R.id.timeScaleView).rightInset()
                findViewById<ThumbnailPreviewsView>(R.id.thumbnailPreviewsView).contentWidth = contentWidth
                findViewById<ThumbnailPreviewsView>(R.id.thumbnailPreviewsView).duration = duration
                findViewById<ThumbnailPreviewsView>(R.id.thumbnailPreviewsView).initRecyclerView()
                findViewById<TrimControlsView>(R.id.trimControlsView).setInsets(findViewById<TimeScaleView>(R.id.timeScaleView).leftInset(), findViewById<TimeScaleView>(R.id.timeScaleView).rightInset())
                findViewById<TrimControlsView>(R.id.trimControlsView).setContentWidth(contentWidth)
                findViewById<TrimControlsView>(R.id.trimControlsView).setup()
                setVisibility(VISIBLE)
                // isReady is set only here, so it stays false until both delayed steps have run.
                isReady = true
                listener?.onTrimViewReady(this)
            }, 100)
            }, 100)

        // Each horizontal scroll of the time scale is applied by the same dx to the thumbnail list
        // and the handle scroll view, keeping all three aligned; this listener is attached at
        // once, before the delayed steps.
        findViewById<TimeScaleView>(R.id.timeScaleView).findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                findViewById<ThumbnailPreviewsView>(R.id.thumbnailPreviewsView).findViewById<RecyclerView>(R.id.recyclerView).scrollBy(dx, 0)
                findViewById<TrimControlsView>(R.id.trimControlsView).findViewById<HorizontalScrollView>(R.id.scrollView).scrollBy(dx, 0)
            }
        })
        // Returning true consumes every touch on the handles' scroll view, so it does not scroll
        // by itself and only follows the time scale; lifting a finger still triggers performClick.
        findViewById<TrimControlsView>(R.id.trimControlsView).findViewById<HorizontalScrollView>(R.id.scrollView).setOnTouchListener { view, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_UP -> {
                    view.performClick()
                }
            }
            true
        }
        // From here on, handle changes arrive in onTrimControlsViewChange.
        findViewById<TrimControlsView>(R.id.trimControlsView).listener = this
    }

    override fun onTrimControlsViewChange(view: TrimControlsView, change: Change) {
        // Scrolling waits for a finished drag so it does not move the content under an ongoing
        // one; every change, finished or not, is forwarded.
        if(change == Change.START_POSITION_CHANGED || change == Change.END_POSITION_CHANGED) {
            makeCenterViewVisible()
        }

        listener?.onTrimViewChange(this, change)
    }

    /**
     * Scrolls the time scale, and through its scroll listener the other layers, so the handles sit
     * at least 30 pixels inside the edges; the left handle is checked first, and if it needs a
     * scroll the right one is not checked.
     */
    private fun makeCenterViewVisible() {
        val out = IntArray(2)
        var x:Int = 0
        findViewById<TrimControlsView>(R.id.trimControlsView).findViewById<ConstraintLayout>(R.id.leftHandlerView).getLocationOnScreen(out)
        // A left handle at screen x 10 gives -20, so the scale scrolls 20 pixels back.
        x = out[0] - 30
        if(x < 0) {
            findViewById<TimeScaleView>(R.id.timeScaleView).findViewById<RecyclerView>(R.id.recyclerView).smoothScrollBy(x, 0)
            return
        }
        findViewById<TrimControlsView>(R.id.trimControlsView).findViewById<ConstraintLayout>(R.id.rightHandlerView).getLocationOnScreen(out)
        val width = out[0] + findViewById<TrimControlsView>(R.id.trimControlsView).findViewById<ConstraintLayout>(R.id.rightHandlerView).width
        // A right handle ending at 1000 plus the 30-pixel margin, in a view 1000 wide, gives 1030,
        // so the scale scrolls 30 pixels forward.
        x = 30 + width
        if(x > this.width) {
            x -= this.width
            findViewById<TimeScaleView>(R.id.timeScaleView).findViewById<RecyclerView>(R.id.recyclerView).smoothScrollBy(x, 0)
        }
    }
}
