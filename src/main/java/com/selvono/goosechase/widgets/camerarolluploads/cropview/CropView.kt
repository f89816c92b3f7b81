/*
 * Square crop editor built around a ZoomLayout. The caller passes the content view to
 * setManagedView; after a short delay the minimum zoom is set so the content fills the zoom area,
 * and the maximum zoom is set to twice that. Dragging a corner handle goes through
 * handleCornerPan. Touch-down records the touch point and the current zoom. Each move either pulls
 * the dragged corner and its two neighbours inward through their margins, or zooms out if the drag
 * points outward. Touch-up zooms into the reduced selection and animates the corners back. Corner
 * gestures and zoom-engine updates switch state between NORMAL and EDITING, which dims the
 * overlays, fades the grid and notifies the listener. cropRect turns the current pan and zoom into
 * a square in content coordinates.
 */
package com.selvono.goosechase.widgets.camerarolluploads.cropview

import android.content.Context
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.os.Handler
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.selvono.goosechase.R
import com.otaliastudios.zoom.AbsolutePoint
import com.otaliastudios.zoom.ZoomApi
import com.otaliastudios.zoom.ZoomEngine
import com.otaliastudios.zoom.ZoomLayout
import kotlin.math.absoluteValue
import kotlin.math.min

class CropView : ConstraintLayout {
    /**
     * Raw screen position of the ACTION_DOWN that started the current corner drag. Raw coordinates
     * are used because the corner views move during the drag, so their local coordinates would
     * shift under the finger.
     */
    private var point: Point = Point()
    private var originalPan = AbsolutePoint(0f, 0f)
    /**
     * Zoom captured at ACTION_DOWN. handleNegativeZoom scales from this snapshot, so each move
     * event sets an absolute zoom instead of compounding on the previous one.
     */
    private var originalZoom: Float = 1f

    /**
     * Publicly writable. setStateAnimated skips the work when the new value equals this, so
     * assigning it directly suppresses the next overlay and grid animation and the listener
     * callback.
     */
    var state = State.NORMAL

    enum class State {
        NORMAL,
        EDITING
    }

    /**
     * Called from setStateAnimated only when the state actually changes.
     */
    var listener: CropViewListener? = null

    /**
     * All three constructors route into init, so the layout is inflated and the corners are wired
     * however the view is created.
     */
    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context, attrs, defStyle
    ) {
        init(attrs, defStyle)
    }

    /**
     * Pushes the zoom area up by a bottom margin in pixels. Reassigning layoutParams is what makes
     * the new margin take effect on the next layout pass.
     */
    fun setVerticalOffset(offset: Int) {
        findViewById<ZoomLayout>(R.id.zoomLayout).also {
            var params = it.layoutParams as ConstraintLayout.LayoutParams
            params.bottomMargin = offset
            it.layoutParams = params
        }
    }

    /**
     * Enabling crop shows the corner handles, enables pan and zoom, insets the zoom area 30 px on
     * each side, draws the border resource, and turns off child clipping on the root layout.
     * Disabling reverses each of these; background resource 0 removes the border.
     */
    fun setCropEnabled(cropEnabled: Boolean) {
        findViewById<ConstraintLayout>(R.id.cornerDecorationsLayout).visibility =
            if (cropEnabled) VISIBLE else GONE

        findViewById<ZoomLayout>(R.id.zoomLayout).apply {
            setHorizontalPanEnabled(cropEnabled)
            setVerticalPanEnabled(cropEnabled)
            setZoomEnabled(cropEnabled)
        }.also {
            var params = it.layoutParams as ConstraintLayout.LayoutParams
            params.apply {
                leftMargin = if (cropEnabled) 30 else 0
                rightMargin = if (cropEnabled) 30 else 0
            }
            it.layoutParams = params
        }
        findViewById<ConstraintLayout>(R.id.cropRectangleView).setBackgroundResource(
            if (cropEnabled) R.drawable.border else 0
        )

        findViewById<ConstraintLayout>(R.id.layout).clipChildren = !cropEnabled
    }

    /**
     * Order is top-left, bottom-left, bottom-right, top-right. init attaches the same touch
     * handler to each.
     */
    fun getCorners() = arrayOf(
        findViewById<View>(R.id.topLeftCorner),
        findViewById<View>(R.id.bottomLeftCorner),
        findViewById<View>(R.id.bottomRightCorner),
        findViewById<View>(R.id.topRightCorner),
    )

    fun getOverlays() = arrayOf(
        findViewById<View>(R.id.topOverlayView),
        findViewById<View>(R.id.leftOverlayView),
        findViewById<View>(R.id.bottomOverlayView),
        findViewById<View>(R.id.rightOverlayView)
    )

    /**
     * The early return matters because onUpdate calls this on every zoom-engine update. Without
     * it, animations would restart and the listener would fire repeatedly. NORMAL fades the
     * overlays to 0.7 over 500 ms; EDITING fades them to 0.3 over 300 ms. The grid fades in or out
     * over 300 ms.
     */
    private fun setStateAnimated(state: State) {
        if (state == this.state) {
            return
        }
        this.state = state

        val duration: Long = if (state == State.NORMAL) 500 else 300
        val alpha = (if (state == State.NORMAL) 0.7f else 0.3f)
        getOverlays().forEach {
            it.animate().alpha(alpha).setDuration(duration)
        }

        val toAppear = (if (state == State.EDITING) 1f else 0f)
        findViewById<ConstraintLayout>(R.id.gridContainerLayout).also {
            it.animate().alpha(toAppear).setDuration(300)
        }
        listener?.cropViewDidChangeState(this, state)
    }

    companion object {

        private const val TAG = "CropView"
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        // Inflates the crop layout directly into this ConstraintLayout, so every findViewById
        // below resolves against its children.
        inflate(context, R.layout.layout_crop_view, this)

        getCorners().forEach {
            // performClick on ACTION_UP keeps accessibility click handling working. Returning true
            // for every event keeps the move and up events of the gesture flowing to this corner.
            it.setOnTouchListener { view, event ->
                if (event.action == MotionEvent.ACTION_UP) view.performClick()
                handleCornerPan(view, event)
                true
            }
        }

        findViewById<ConstraintLayout>(R.id.gridContainerLayout).apply {
            // The grid starts invisible and only appears once setStateAnimated enters EDITING.
            alpha = 0f
        }
    }

    /**
     * Other actions, such as a second pointer going down, are ignored.
     */
    fun handleCornerPan(view: View, motionEvent: MotionEvent) {
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                handleActionDown(motionEvent)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                handleActionUp()
            }
            MotionEvent.ACTION_MOVE -> {
                handleMove(motionEvent, view)
            }
        }
    }

    private fun handleActionDown(motionEvent: MotionEvent) {
        point.x = motionEvent.rawX.toInt()
        point.y = motionEvent.rawY.toInt()
        // Read on every touch-down so a later outward drag zooms relative to the zoom at the start
        // of this gesture.
        originalPan = findViewById<ZoomLayout>(R.id.zoomLayout).pan
        originalZoom = findViewById<ZoomLayout>(R.id.zoomLayout).zoom
    }

    private fun handleMove(motionEvent: MotionEvent, view: View) {
        // Displacement in raw pixels since touch-down, not since the previous move event.
        val moveVector = Point(motionEvent.rawX.toInt() - point.x, motionEvent.rawY.toInt() - point.y)

        // Limits how far a corner can move inward: width × (1 − realZoom / maxZoom). If max zoom
        // is twice the current real zoom and the width is 1080, the multiplier is 2 and maxOffset
        // is 540.
        val zoomMultiplier = findViewById<ZoomLayout>(R.id.zoomLayout).getMaxZoom() /
                findViewById<ZoomLayout>(R.id.zoomLayout).realZoom
        val maxOffset = (findViewById<ZoomLayout>(R.id.zoomLayout).width.toFloat() *
                (1 - 1 / zoomMultiplier)).toInt()

        when (view) {
            findViewById<View>(R.id.topLeftCorner) -> {
                // For top-left, right and down point inward, so both components count positively
                // and are averaged. With dx = 40 and dy = 20 the offset is 30. average returns a
                // Double and toInt truncates toward zero.
                val offset = arrayOf(moveVector.x, moveVector.y).average().toInt()
                val finalOffset = Math.min(offset, maxOffset)
                // The dragged corner gets both margins. The corner sharing its left edge and the
                // corner sharing its top edge each get one, and the opposite corner stays put. A
                // zero offset changes nothing.
                if (finalOffset > 0) {
                    findViewById<View>(R.id.topLeftCorner).also {
                        (it.layoutParams as ConstraintLayout.LayoutParams).apply {
                            leftMargin = finalOffset
                            topMargin = finalOffset
                        }.also { params -> it.layoutParams = params }
                    }

                    (findViewById<View>(R.id.bottomLeftCorner)).also {
                        (it.layoutParams as ConstraintLayout.LayoutParams).apply {
                            leftMargin = finalOffset
                        }.also { params -> it.layoutParams = params }
                    }

                    (findViewById<View>(R.id.topRightCorner)).also {
                        (it.layoutParams as ConstraintLayout.LayoutParams).apply {
                            topMargin = finalOffset
                        }.also { params -> it.layoutParams = params }
                    }

                }
                // A negative value means the drag pointed outward. Instead of moving corners, the
                // content zooms out.
                if (finalOffset < 0) {
                    handleNegativeZoom(finalOffset)
                }
            }
            findViewById<View>(R.id.bottomLeftCorner) -> {
                // For bottom-left, inward is right and up, so the vertical component is negated.
                val offset = arrayOf(moveVector.x, -moveVector.y).average().toInt()
                val finalOffset = Math.min(offset, maxOffset)
                if (finalOffset > 0) {
                    findViewById<View>(R.id.bottomLeftCorner).also {
                        (it.layoutParams as ConstraintLayout.LayoutParams).apply {
                            leftMargin = finalOffset
                            bottomMargin = finalOffset
                        }.also { params -> it.layoutParams = params }
                    }

                    (findViewById<View>(R.id.topLeftCorner)).also {
                        (it.layoutParams as ConstraintLayout.LayoutParams).apply {
                            leftMargin = finalOffset
                        }.also { params -> it.layoutParams = params }
                    }

                    (findViewById<View>(R.id.bottomRightCorner)).also {
                        (it.layoutParams as ConstraintLayout.LayoutParams).apply {
                            bottomMargin = finalOffset
                        }.also { params -> it.layoutParams = params }
                    }
                }
                if (finalOffset < 0) {
                    handleNegativeZoom(finalOffset)
                }
            }

            findViewById<View>(R.id.bottomRightCorner) -> {
                // For bottom-right, inward is left and up, so both components are negated.
                val offset = arrayOf(-moveVector.x, -moveVector.y).average().toInt()
                val finalOffset = Math.min(offset, maxOffset)
                if (finalOffset > 0) {
                    findViewById<View>(R.id.bottomRightCorner).also {
                        (it.layoutParams as ConstraintLayout.LayoutParams).apply {
                            rightMargin = finalOffset
                            bottomMargin = finalOffset
                        }.also { params -> it.layoutParams = params }
                    }

                    (findViewById<View>(R.id.bottomLeftCorner)).also {
                        (it.layoutParams as ConstraintLayout.LayoutParams).apply {
                            bottomMargin = finalOffset
                        }.also { params -> it.layoutParams = params }
                    }

                    (findViewById<View>(R.id.topRightCorner)).also {
                        (it.layoutParams as ConstraintLayout.LayoutParams).apply {
                            rightMargin = finalOffset
                        }.also { params -> it.layoutParams = params }
                    }
                }
                if (finalOffset < 0) {
                    handleNegativeZoom(finalOffset)
                }
            }
            findViewById<View>(R.id.topRightCorner) -> {
                // For top-right, inward is left and down, so only the horizontal component is
                // negated.
                val offset = arrayOf(-moveVector.x, moveVector.y).average().toInt()
                val finalOffset = Math.min(offset, maxOffset)
                if (finalOffset > 0) {
                    findViewById<View>(R.id.topRightCorner).also {
                        (it.layoutParams as ConstraintLayout.LayoutParams).apply {
                            rightMargin = finalOffset
                            topMargin = finalOffset
                        }.also { params -> it.layoutParams = params }
                    }

                    (findViewById<View>(R.id.topLeftCorner)).also {
                        (it.layoutParams as ConstraintLayout.LayoutParams).apply {
                            topMargin = finalOffset
                        }.also { params -> it.layoutParams = params }
                    }

                    (findViewById<View>(R.id.bottomRightCorner)).also {
                        (it.layoutParams as ConstraintLayout.LayoutParams).apply {
                            rightMargin = finalOffset
                        }.also { params -> it.layoutParams = params }
                    }
                }
                if (finalOffset < 0) {
                    handleNegativeZoom(finalOffset)
                }
            }
        }
        // Runs on every move, even when no branch changed anything, so any corner drag counts as
        // editing.
        setStateAnimated(State.EDITING)
    }

    // Zoom out in proportion to how far the corner was dragged outwards
    // ie. width 100 px, dx = 10: zoom = originalZoom * 90.0%
    // ie. width 100 px, dx = 25: zoom = originalZoom * 75.0%
    private fun handleNegativeZoom(vector: Int) {
        val zoomMultiplier = 1 - (vector.absoluteValue.toFloat() / findViewById<ZoomLayout>(R.id.zoomLayout).width)
        val toZoom = originalZoom * zoomMultiplier
        // Not animated, so the zoom follows the finger on each move event.
        findViewById<ZoomLayout>(R.id.zoomLayout).zoomTo(toZoom, false)
    }

    private fun handleActionUp() {
        // Must run before the margins below are zeroed, because it reads the top-left corner's
        // current margins as the focus point.
        zoomToSelection()
        // Started before the margin resets so that the corners snapping back are animated rather
        // than jumping.
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.layout))

        findViewById<View>(R.id.topLeftCorner).also {
            (it.layoutParams as ConstraintLayout.LayoutParams).apply {
                leftMargin = 0
                topMargin = 0
            }.also { params -> it.layoutParams = params }
        }

        findViewById<View>(R.id.bottomLeftCorner).also {
            (it.layoutParams as ConstraintLayout.LayoutParams).apply {
                leftMargin = 0
                bottomMargin = 0
            }.also { params -> it.layoutParams = params }
        }

        findViewById<View>(R.id.bottomRightCorner).also {
            (it.layoutParams as ConstraintLayout.LayoutParams).apply {
                bottomMargin = 0
                rightMargin = 0
            }.also { params -> it.layoutParams = params }
        }

        findViewById<View>(R.id.topRightCorner).also {
            (it.layoutParams as ConstraintLayout.LayoutParams).apply {
                topMargin = 0
                rightMargin = 0
            }.also { params -> it.layoutParams = params }
        }

        setStateAnimated(State.NORMAL)
    }

    fun setManagedView(view: View, width: Int, height: Int) {
        // Sizes are in pixels. The cast assumes ZoomLayout gives the added child FrameLayout
        // parameters.
        findViewById<ZoomLayout>(R.id.zoomLayout).addView(view)

        view.also {
            (it.layoutParams as FrameLayout.LayoutParams).apply {
                this.width = width
                this.height = height
            }.also { params -> it.layoutParams = params }
        }

        // We set the image bounds size and scale to that which will display
        // the entire image at the square ratio, and allow us to zoom up to 2x
        // that scale.
        Handler().postDelayed({
            setupZoomScale()
            setupZoomEngineListener()
        }, 100)
    }

    private fun setupZoomEngineListener() {
        // Any zoom or pan update from the engine marks the view as editing; going idle returns it
        // to normal.
        findViewById<ZoomLayout>(R.id.zoomLayout).engine.addListener(object : ZoomEngine.Listener{
            override fun onIdle(engine: ZoomEngine) {
                setStateAnimated(State.NORMAL)
            }

            override fun onUpdate(engine: ZoomEngine, matrix: Matrix) {
                setStateAnimated(State.EDITING)
            }
        })
    }

    private fun setupZoomScale() {
        val initialScale = findViewById<ZoomLayout>(R.id.zoomLayout).let {
            // View width is divided by a float content width, giving a float. For a 1080×1080 view
            // and 2160×1440 content, the scales are 0.5 and 0.75. The larger, 0.75, makes the
            // shorter content side fill the view.
            val widthScale = (it.width / it.engine.contentWidth)
            val heightScale = (it.height / it.engine.contentHeight)
            // Set initial scale to the one at which the content fills the view
            Math.max(widthScale, heightScale)
        }

        // Zoom type 1: limits are given as real zoom values
        findViewById<ZoomLayout>(R.id.zoomLayout).run {
            // Minimum is the fill scale, so content cannot shrink below the view. Maximum is twice
            // that.
            setMinZoom(initialScale, ZoomApi.TYPE_REAL_ZOOM)
            setMaxZoom(initialScale * 2, ZoomApi.TYPE_REAL_ZOOM)
            realZoomTo(initialScale, false)
        }
    }

    /**
     * The offset is the negated pan. The side is the shorter content dimension divided by how far
     * the real zoom exceeds the minimum. For 2160×1440 content at twice the minimum, the side is
     * 720. At minimum zoom it is the full 1440.
     */
    fun cropRect(): Rect {
        val zoomMultiplier = findViewById<ZoomLayout>(R.id.zoomLayout).let {
            it.realZoom / it.getMinZoom()
        }

        val offsetX = -findViewById<ZoomLayout>(R.id.zoomLayout).panX
        val offsetY = -findViewById<ZoomLayout>(R.id.zoomLayout).panY

        val size = (min(
            findViewById<ZoomLayout>(R.id.zoomLayout).engine.contentWidth,
            findViewById<ZoomLayout>(R.id.zoomLayout).engine.contentHeight
        ) / zoomMultiplier).toInt()

        return Rect(offsetX.toInt(), offsetY.toInt(), offsetX.toInt() + size, offsetY.toInt() + size)
    }

    /**
     * Scales the current zoom by zoom-area width over crop-rectangle width, so a rectangle 800 px
     * wide in a 1000 px area zooms by 1.25. The top-left margins are converted from view pixels
     * into pan units using the same per-pixel factor as cropRect. The result is applied with an
     * animated moveTo.
     */
    fun zoomToSelection() {
        val currentOffsetX = findViewById<ZoomLayout>(R.id.zoomLayout).panX

        val zoomDelta = (findViewById<ZoomLayout>(R.id.zoomLayout).width.toFloat() /
                findViewById<ConstraintLayout>(R.id.cropRectangleView).width)
        val newZoom = findViewById<ZoomLayout>(R.id.zoomLayout).zoom * zoomDelta

        val focusX = (findViewById<View>(R.id.topLeftCorner).layoutParams as ConstraintLayout
            .LayoutParams).leftMargin
        val focusY = (findViewById<View>(R.id.topLeftCorner).layoutParams as ConstraintLayout
            .LayoutParams).topMargin

        val zoomMultiplier = findViewById<ZoomLayout>(R.id.zoomLayout).let {
            it.realZoom / it.getMinZoom()
        }

        // Content pixels per view pixel at the current zoom. For a shorter content side of 1440, a
        // width of 1080 and a multiplier of 1, the factor is about 1.33, so a 60 px margin shifts
        // the pan by 80.
        val actualPerViewPxOffsetDelta = min(
            findViewById<ZoomLayout>(R.id.zoomLayout).engine.contentWidth,
            findViewById<ZoomLayout>(R.id.zoomLayout).engine.contentHeight
        ) /
                findViewById<ZoomLayout>(R.id.zoomLayout).width /
                zoomMultiplier

        val offsetX = currentOffsetX - focusX * actualPerViewPxOffsetDelta
        val offsetY = findViewById<ZoomLayout>(R.id.zoomLayout).panY - focusY * actualPerViewPxOffsetDelta

        findViewById<ZoomLayout>(R.id.zoomLayout).moveTo(newZoom, offsetX, offsetY, true)
    }
}
