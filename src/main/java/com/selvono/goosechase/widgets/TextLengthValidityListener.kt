package com.selvono.goosechase.widgets

/**
 * Used by TextInputFields, whenever they update their state to be validating or invalidating aspects of input.
 */
interface TextLengthValidityListener {
    /**
     * Receives the new state, sent only when validity changes.
     */
    fun onValidityChanged(valid: Boolean)
}
