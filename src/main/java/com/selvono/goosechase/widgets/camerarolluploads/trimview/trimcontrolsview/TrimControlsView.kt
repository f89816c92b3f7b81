/*
 * Draws a trim range over a content strip as two draggable handles, a draggable center region and
 * an optional playhead, and reports edits to a listener. Each handle's position is its marginStart
 * in pixels, and leftHandlerInterval and rightHandlerInterval turn these into fractions of the
 * content width. On ACTION_DOWN a handle or the center records the starting margins and raw x;
 * ACTION_MOVE clamps the offset, rewrites margins and sends CHANGING events; ACTION_UP sends a
 * CHANGED event. The gap between handles is held between minInterval and maxInterval of the
 * content width. setContentWidth, and setIntervals if used, must run before setup, which places
 * the initial range.
 */
package com.selvono.goosechase.widgets.camerarolluploads.trimview.trimcontrolsview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Space
import androidx.constraintlayout.widget.ConstraintLayout
import com.selvono.goosechase.R
import com.selvono.goosechase.util.pop
import com.selvono.goosechase.widgets.camerarolluploads.trimview.TrimView
import kotlinx.android.synthetic.main.layout_trim_controls_view.view.*

class TrimControlsView : ConstraintLayout {
    companion object {
        private const val TAG = "TrimControlsView"
    }

    // Fractions of the content width that bound the gap between handles; minDistance and
    // maxDistance turn them into pixels from the current width on every read, so a width of 1000
    // gives 100 and 500 with these defaults.
    private var minInterval: Double = 0.1
    private var maxInterval: Double = 0.5
    private val minDistance: Int
        get() = (contentView.width * minInterval).toInt()
    private val maxDistance: Int
        get() = (contentView.width * maxInterval).toInt()

    // Divides a handle's margin by the content width, e.g. marginStart 250 over width 1000 gives
    // 0.25; while the content width is still zero the Double division gives NaN or infinity.
    fun leftHandlerInterval(): Double =
        (leftHandlerView.layoutParams as ConstraintLayout.LayoutParams).marginStart.toDouble() / contentView.width.toDouble()

    fun rightHandlerInterval(): Double =
        (rightHandlerView.layoutParams as ConstraintLayout.LayoutParams).marginStart.toDouble() / contentView.width.toDouble()

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    // Inflates the child layout before any synthetic view reference is touched; the playhead
    // starts hidden.
    private fun init(attrs: AttributeSet?, defStyle: Int) {
        View.inflate(context, R.layout.layout_trim_controls_view, this)
        playhead.visibility = View.INVISIBLE
        setupTouchListeners()
    }

    // Returns early when the playhead already matches the request, so pop runs only on a
    // hidden-to-visible transition.
    fun setShowsPlayhead(showsPlayhead: Boolean) {
        if ((playhead.visibility == View.VISIBLE) == showsPlayhead) {
            return
        }

        if (showsPlayhead) {
            playhead.visibility = View.VISIBLE
            playhead.pop()
        } else {
            playhead.visibility = View.INVISIBLE
        }
    }

    // Receives every trim change; while null, changes are not reported anywhere.
    var listener: TrimControlsViewListener? = null

    private fun setupTouchListeners() {
        arrayOf(
            leftHandlerView,
            rightHandlerView
        ).forEach {
            // Returning true consumes every event, which keeps ACTION_MOVE and ACTION_UP coming to
            // this handle; performClick on ACTION_UP keeps click reporting for the view.
            it.setOnTouchListener { v, motionEvent ->
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    v.performClick()
                }

                handleTrimHandlerPan(v, motionEvent)

                true
            }
        }

        centerView.setOnTouchListener { v, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                v.performClick()
            }

            handleRegionPan(v, motionEvent)

            true
        }
    }

    // Drag start state shared by both pan handlers: ACTION_DOWN writes it and ACTION_MOVE measures
    // from it, so each move is relative to touch-down rather than to the previous move.
    private var initialRawX: Float = 0.0f
    private var initialLeftHandlerMargin: Int = 0
    private var initialRightHandlerMargin: Int = 0
    private fun handleTrimHandlerPan(view: View, motionEvent: MotionEvent) {
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                initialLeftHandlerMargin = (leftHandlerView.layoutParams as ConstraintLayout.LayoutParams).marginStart
                initialRightHandlerMargin = (rightHandlerView.layoutParams as ConstraintLayout.LayoutParams).marginStart
                initialRawX = motionEvent.rawX
                // Keeps the parent from intercepting later events and taking over the drag.
                view.parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // rawX is screen-relative, so the delta stays correct even though the touched view
                // moves under the finger.
                val xDelta: Int = (motionEvent.rawX - initialRawX).toInt()

                if (view == leftHandlerView) {
                    // Keep the left handler inside the content and within min/max distance of the right handler
                    val rawProposedNewValue: Int = maxOf(-initialLeftHandlerMargin, xDelta)
                    // Clamps in order: not before content start, then no closer than minDistance
                    // to the right handle, then no farther than maxDistance; e.g. width 1000,
                    // margins 200 and 600, drag -300 becomes -200, stays -200, then rises to -100,
                    // so the left handle lands at 100.
                    val proposedNewValue: Int = maxOf(
                        minOf(
                            rawProposedNewValue,
                            initialRightHandlerMargin - initialLeftHandlerMargin - minDistance
                        ),
                        initialRightHandlerMargin - initialLeftHandlerMargin - maxDistance
                    )
                    val newValue = initialLeftHandlerMargin + proposedNewValue

                    // Writes layout params and notifies only when the margin really changes, so
                    // moves pinned at a limit send no events.
                    if (newValue != (leftHandlerView.layoutParams as ConstraintLayout.LayoutParams).marginStart) {
                        val layoutParams = (view.layoutParams as ConstraintLayout.LayoutParams)
                        layoutParams.marginStart = newValue
                        view.layoutParams = layoutParams
                        listener?.onTrimControlsViewChange(this, TrimView.Change.START_POSITION_CHANGING)
                    }
                } else if (view == rightHandlerView) {
                    // Keep the right handler inside the content and within min/max distance of the left handler
                    val rawProposedNewValue: Int = xDelta
                    // Clamps to the content end, then to at least minDistance and at most
                    // maxDistance from the left handle; e.g. width 1000, margins 200 and 600, drag
                    // +500 becomes 400, stays 400, then drops to 100, so the right handle lands at
                    // 700.
                    val proposedNewValue: Int = minOf(
                        maxOf(
                            minOf(
                                rawProposedNewValue,
                                contentView.width - initialRightHandlerMargin
                            ),
                            initialLeftHandlerMargin - initialRightHandlerMargin + minDistance
                        ),
                        initialLeftHandlerMargin - initialRightHandlerMargin + maxDistance
                    )
                    val newValue = initialRightHandlerMargin + proposedNewValue

                    if (newValue != (rightHandlerView.layoutParams as ConstraintLayout.LayoutParams).marginStart) {
                        val layoutParams = view.layoutParams as ConstraintLayout.LayoutParams
                        layoutParams.marginStart = newValue
                        view.layoutParams = layoutParams
                        listener?.onTrimControlsViewChange(this, TrimView.Change.END_POSITION_CHANGING)
                    }
                }
            }
            // The CHANGED event kind follows which handle was touched.
            MotionEvent.ACTION_UP -> {
                if (view == leftHandlerView) {
                    listener?.onTrimControlsViewChange(this, TrimView.Change.START_POSITION_CHANGED)
                } else if (view == rightHandlerView) {
                    listener?.onTrimControlsViewChange(this, TrimView.Change.END_POSITION_CHANGED)
                }
            }
        }
    }

    private fun handleRegionPan(view: View, motionEvent: MotionEvent) {
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                initialLeftHandlerMargin = (leftHandlerView.layoutParams as ConstraintLayout.LayoutParams).marginStart
                initialRightHandlerMargin = (rightHandlerView.layoutParams as ConstraintLayout.LayoutParams).marginStart
                initialRawX = motionEvent.rawX
                view.parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val xDelta: Int = (motionEvent.rawX - initialRawX).toInt()
                val rawProposedNewValue: Int = xDelta
                // Shifts both handles by one offset, clamped so the left stays at or after 0 and
                // the right at or before the content width, which keeps the gap fixed; e.g. width
                // 1000, margins 200 and 600, drag +500 is cut to 400, giving 600 and 1000.
                val proposedNewValue: Int = minOf(
                    maxOf(-initialLeftHandlerMargin, rawProposedNewValue),
                    contentView.width - initialRightHandlerMargin
                )
                val newLeftValue = initialLeftHandlerMargin + proposedNewValue
                val newRightValue = initialRightHandlerMargin + proposedNewValue

                // Both margins move by the same offset, so checking the left margin alone tells
                // whether anything changed; region drags are reported as start-position events.
                if (newLeftValue != (leftHandlerView.layoutParams as ConstraintLayout.LayoutParams).marginStart) {
                    val leftLayoutParams = leftHandlerView.layoutParams as ConstraintLayout.LayoutParams
                    leftLayoutParams.marginStart = newLeftValue
                    leftHandlerView.layoutParams = leftLayoutParams

                    val rightLayoutParams = rightHandlerView.layoutParams as ConstraintLayout.LayoutParams
                    rightLayoutParams.marginStart = newRightValue
                    rightHandlerView.layoutParams = rightLayoutParams

                    listener?.onTrimControlsViewChange(this, TrimView.Change.START_POSITION_CHANGING)
                }
            }
            MotionEvent.ACTION_UP -> {
                listener?.onTrimControlsViewChange(this, TrimView.Change.START_POSITION_CHANGED)
            }
        }
    }

    fun setPlayheadInterval(interval: Double) {
        val layoutParams = playhead.layoutParams as ConstraintLayout.LayoutParams
        // Converts the fraction to pixels against the current content width, e.g. 0.25 of 800
        // gives 200.
        layoutParams.leftMargin = (contentView.width * interval).toInt()
        playhead.layoutParams = layoutParams
    }

    // Width from setContentWidth, kept because contentView.width reflects it only after the next
    // layout pass.
    private var preferredContentWidth: Int = 0

    // Places the left handle at 0 and the right at maxInterval of the preferred width, capped at
    // that width; e.g. 800 and 0.5 give 400.
    fun setup() {
        val leftLayoutParams = leftHandlerView.layoutParams as ConstraintLayout.LayoutParams
        leftLayoutParams.marginStart = 0
        leftHandlerView.layoutParams = leftLayoutParams

        val rightLayoutParams = rightHandlerView.layoutParams as ConstraintLayout.LayoutParams
        val rightProposedWidth = preferredContentWidth * maxInterval
        rightLayoutParams.marginStart = minOf(rightProposedWidth.toInt(), preferredContentWidth)
        rightHandlerView.layoutParams = rightLayoutParams
    }

    fun setContentWidth(contentWidth: Int) {
        preferredContentWidth = contentWidth
        val layoutParams = contentView.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.width = contentWidth
        contentView.layoutParams = layoutParams
    }

    // Sets the pixel widths of the spacers on either side of the content.
    fun setInsets(leftInset: Int, rightInset: Int) {
        val leftLayoutParams = leftSpace.layoutParams as ConstraintLayout.LayoutParams
        leftLayoutParams.width = leftInset
        leftSpace.layoutParams = leftLayoutParams

        val rightLayoutParams = rightSpace.layoutParams as ConstraintLayout.LayoutParams
        rightLayoutParams.width = rightInset
        rightSpace.layoutParams = rightLayoutParams
    }

    // Stores fractions only; handles already placed stay put until the next drag or setup call.
    fun setIntervals(minInterval: Double, maxInterval: Double) {
        this.minInterval = minInterval
        this.maxInterval = maxInterval
    }
}
