/*
 * Draws one tick of the time scale, with a dot and an optional time label. When the cell is
 * inflated, it clears the background and turns off child clipping. setTime switches the cell
 * between two looks. A labelled tick shows m:ss text and a white dot at full scale. An unlabelled
 * tick has no text and a light-gray dot that is shrunk more vertically than horizontally. The
 * adapter calls setTime each time it binds a cell, including the padding cells.
 */
package com.selvono.goosechase.widgets.camerarolluploads.trimview.timescaleview

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import com.selvono.goosechase.R

class TimeScaleViewCell : ConstraintLayout {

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
        inflate(context, R.layout.layout_time_scale_view_cell, this)

        findViewById<ConstraintLayout>(R.id.rootLayout).setBackgroundColor(Color.TRANSPARENT)
        // With clipping off, the dot and the label can draw past this cell's bounds, for example
        // when the label is wider than a narrow cell.
        this.clipChildren = false
    }

    fun setTime(time: Double?)
    {
        // Both branches set the text, colour and both scales. This way a recycled cell never keeps
        // the look from an earlier bind.
        time?.let {
            findViewById<TextView>(R.id.textView).text = formatTime(time)
            // mutate gives this view its own drawable state. Drawables loaded from the same
            // resource share state, so recolouring without it could change other cells' dots too.
            val drawable: Drawable = findViewById<View>(R.id.dotView).background.mutate()
            drawable.overrideColor(Color.WHITE)
            findViewById<View>(R.id.dotView).scaleX = 1.0f
            findViewById<View>(R.id.dotView).scaleY = 1.0f
        } ?: run {
            findViewById<TextView>(R.id.textView).text = null
            val drawable: Drawable = findViewById<View>(R.id.dotView).background.mutate()
            drawable.overrideColor(Color.LTGRAY)
            findViewById<View>(R.id.dotView).scaleX = 0.77f
            findViewById<View>(R.id.dotView).scaleY = 0.67f
        }

    }

    private fun formatTime(time: Double): String
    {
        // The time is truncated to whole seconds, and hours are not split out. For example, 125.7
        // gives 2:05 and 3725 gives 62:05.
        val minutes = time.toInt() / 60
        val seconds = time.toInt() % 60

        return String.format("%d:%02d", minutes, seconds)
    }
}

internal fun Drawable.overrideColor(@ColorInt colorInt: Int) {
    // Drawable types other than these three are left unchanged, without any error.
    when (this) {
        is GradientDrawable -> setColor(colorInt) // covers android:shape="rectangle"
        is ShapeDrawable -> paint.color = colorInt
        is ColorDrawable -> color = colorInt
    }
}
