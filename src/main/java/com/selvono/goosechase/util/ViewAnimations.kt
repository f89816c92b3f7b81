/*
 * Two-step scale animations on views: pop grows from zero past scale, then settles at 1; dismiss
 * swells to scale, then shrinks to zero.
 */
package com.selvono.goosechase.util

import android.view.View

/**
 * Focuses on using the View.animates with intuitive sequencing
 */
fun View.pop(scale: Float = 1.2f) {
    scaleX = 0f
    scaleY = 0f
    animate().scaleX(scale).scaleY(scale).setDuration(200).withEndAction {
        animate().scaleX(1f).scaleY(1f).setDuration(100)
    }
}

fun View.dismiss(scale: Float = 1.2f) {
    animate().scaleX(scale).scaleY(scale).setDuration(100).withEndAction {
        animate().scaleX(0f).scaleY(0f).setDuration(100)
    }
}
