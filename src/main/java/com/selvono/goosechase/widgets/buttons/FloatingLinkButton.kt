/*
 * Inflates a link layout into itself and keeps its image, label and underline children in the same
 * enabled state as the button.
 */
package com.selvono.goosechase.widgets.buttons

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.selvono.goosechase.R

/**
 * A link button whose image, label and underline are enabled and disabled together.
 */
class FloatingLinkButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.view_floating_link, this)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Each child is looked up by id on every call; the inflated layout must contain all three
        // ids, or the call throws.
        findViewById<ImageView>(R.id.link_image).setEnabled(enabled)
        findViewById<TextView>(R.id.link_label).setEnabled(enabled)
        findViewById<View>(R.id.link_underline).setEnabled(enabled)
    }
}
