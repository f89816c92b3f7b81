/*
 * Extends TextInputField with an image wrapper and map view; the base init inflates the overridden
 * layout, so both views exist when this init binds them.
 */
package com.selvono.goosechase.widgets

import android.content.Context
import android.util.AttributeSet
import com.selvono.goosechase.R

class TextInputFieldWithImage @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextInputField(context, attrs) {

    val imageWrapper: ImageWrapper
    val mapWrapper: GCMapView

    init {
        imageWrapper = findViewById(R.id.imageWrapper)
        mapWrapper = findViewById(R.id.mapWrapper)
    }

    override fun layoutResource(): Int {
        return R.layout.view_text_input_field_with_image
    }
}
