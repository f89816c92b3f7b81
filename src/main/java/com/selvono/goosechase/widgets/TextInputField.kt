/*
 * A labeled text field built from an inflated layout, configured once from TextInputField XML
 * attributes, with an optional character counter. The constructor inflates the layout chosen by
 * layoutResource, binds the label, input and counter views by id, attaches a watcher, then applies
 * the attributes; that order matters because every setter touches the bound views. After each edit
 * the counter text and color are recomputed, and validityListener is told only when the length
 * crosses the max in either direction.
 */
package com.selvono.goosechase.widgets

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.selvono.goosechase.R

/**
 * A custom view that contains information:
 *  hint, label, maxCharCount
 */
open class TextInputField @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val labelView: TextView
    private val inputView: EditText
    private val counterView: TextView
    /**
     * Holds -1 when no tifCounterMax attribute is given, meaning no limit; set only by
     * setCounterMax during init.
     */
    private var counterMax: Int = 0
    // Starting out valid, so that we can track changes in validity in updateTextLengthValidity
    private var validLength: Boolean = true
    var validityListener: TextLengthValidityListener? = null

    init {
        // Called from the base init, so a subclass override runs before the subclass's own fields
        // are initialized and must return a constant.
        inflate(context, layoutResource(), this)

        labelView = findViewById(R.id.label)
        inputView = findViewById(R.id.input_field)
        counterView = findViewById(R.id.counter_text)
        // Recomputing in afterTextChanged covers setText as well as typing, since both fire the
        // watcher.
        inputView.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateCounterView()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        applyCustomAttributes(context, attrs)
    }

    private fun applyCustomAttributes(context: Context, attrs: AttributeSet?) {
        context.theme.obtainStyledAttributes(attrs, R.styleable.TextInputField, 0, 0).apply {
            try {
                setInputType(getString(R.styleable.TextInputField_tifInputType))
                setHintCapitalization(getString(R.styleable.TextInputField_tifHintText), getBoolean(R.styleable.TextInputField_tifHintTextAllCaps, false))
                setLabelText(getString(R.styleable.TextInputField_tifLabelText))
                setCounterMax(getInt(R.styleable.TextInputField_tifCounterMax, -1))
                setInputHeight(getDimension(R.styleable.TextInputField_tifInputHeight, -1f))
            } finally {
                recycle()
            }
        }
    }

    private fun setInputType(inputTypeAttr: String?) {
        inputTypeAttr?.let {
            // Unrecognized values leave the inputType from the layout unchanged; textPassword only
            // masks the displayed characters through a transformation method and does not change
            // inputType.
            when (it) {
                "textEmailAddress" -> inputView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                "textMultiLine" -> inputView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                "textPassword" -> inputView.transformationMethod = PasswordTransformationMethod.getInstance()
                "textVisiblePassword" -> inputView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            }
        }
    }

    private fun setHintCapitalization(hintTextAllCapsAttr: String?, capitalizeHint: Boolean? = false) {
        hintTextAllCapsAttr?.let {
            if (capitalizeHint == true) {
                inputView.hint = hintTextAllCapsAttr.uppercase()
            } else {
                inputView.hint = hintTextAllCapsAttr
            }
        }
    }

    private fun setLabelText(labelTextAttr: String?) {
        labelTextAttr?.let {
            labelView.text = it
        }
    }

    private fun setCounterMax(counterMaxAttr: Int) {
        counterMax = counterMaxAttr
        // A -1 max hides the counter and skips the first update, so validLength stays true; later
        // edits still run updateCounterView, which treats -1 as unlimited.
        if (counterMaxAttr == -1) {
            counterView.visibility = View.GONE
            return
        }
        updateCounterView()
    }

    private fun setInputHeight(inputHeightAttr: Float) {
        if (inputHeightAttr != -1f) {
            // A -1 dimension means the attribute is absent; the value is truncated to whole
            // pixels.
            inputView.layoutParams.height = inputHeightAttr.toInt()
        }
    }

    fun getLabelView(): TextView {
        return labelView
    }

    fun getInputView(): EditText {
        return inputView
    }

    fun getText(): String {
        return inputView.text.toString()
    }

    fun setText(value: String) {
        inputView.setText(value)
    }

    /**
     * Override this with your custom input layout. Make sure to include the expected view ids (label, input_field, counter_text).
     */
    @LayoutRes
    protected open fun layoutResource(): Int {
        return R.layout.view_text_input_field
    }

    private fun updateCounterView() {
        val currentCharCount = inputView.text.length
        // Example: with counterMax 10 and 11 characters the counter reads 11/10, turns the error
        // color and validity becomes false.
        counterView.text = "${currentCharCount}/${counterMax}"
        // A length equal to the max is still valid, and a max of -1 sets no limit.
        val textLengthValidity = counterMax == -1 || currentCharCount <= counterMax
        if (textLengthValidity) {
            counterView.setTextColor(resources.getColor(R.color.core_black))
        }
        else {
            counterView.setTextColor(resources.getColor(R.color.error))
        }
        updateTextLengthValidity(textLengthValidity)
    }

    private fun updateTextLengthValidity(newValidity: Boolean) {
        // Only transitions are broadcast: going from 11 to 12 characters over a max of 10 stays
        // invalid and fires nothing, while dropping back to 10 fires true. The listener is null
        // during construction, so state computed in init is never broadcast.
        if (newValidity != validLength) {
            validLength = newValidity
            // broadcast valid status to listener
            validityListener?.onValidityChanged(validLength)
        }
    }
}
