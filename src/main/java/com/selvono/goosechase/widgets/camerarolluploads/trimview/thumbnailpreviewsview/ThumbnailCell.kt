/*
 * Inflates a thumbnail cell layout and lets its owner set the width of the image inside it.
 */
package com.selvono.goosechase.widgets.camerarolluploads.trimview.thumbnailpreviewsview

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.selvono.goosechase.R

class ThumbnailCell : ConstraintLayout {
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
        inflate(context, R.layout.layout_thumbnail_cell, this)
    }

    fun setContentWidth(contentWidth:Int) {
        // The image gets two pixels less than the given width and fills the cell's height; e.g.
        // contentWidth 60 yields a 58-pixel-wide image.
        findViewById<ImageView>(R.id.imageView).setLayoutParams(ConstraintLayout.LayoutParams(contentWidth - 2, ConstraintLayout.LayoutParams.MATCH_PARENT))
    }
}
