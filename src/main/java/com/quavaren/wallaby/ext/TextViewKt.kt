/*
 * Stops a TextView from showing a cut-off last line by setting maxLines to the number of whole
 * lines that fit in its padded content height after each layout change.
 */
@file:JvmName("TextViewKt")
package com.quavaren.wallaby.ext

import android.widget.TextView
import kotlin.math.max

fun TextView.noPartialLines() {
    var lastHeight = 0
    addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        val height = bottom - top - paddingBottom - paddingTop
        // lastHeight is kept per call, so the line count is recomputed only when the height
        // changes.
        if (height != lastHeight) {
            lastHeight = height
            if (height > 0) {
                val paint = getPaint()
                val fontMetrics = paint?.fontMetrics
                val lineHeight =
                    if (paint != null && fontMetrics != null) fontMetrics.bottom - fontMetrics.top else 0f
                if (lineHeight > 0) {
                    // For example, a height of 100 with a line height of 24 gives 4.16, which
                    // becomes 4 lines; there is always at least 1.
                    maxLines = max((height / lineHeight).toInt(), 1)
                }
            }
        }
    }
}
