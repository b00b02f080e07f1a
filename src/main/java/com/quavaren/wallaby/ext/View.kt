package com.quavaren.wallaby.ext

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

/** Changes the view's [ConstraintLayout.LayoutParams] in [block] and sets them back on the view. */
fun View.applyConstraintLayoutParams(block: ConstraintLayout.LayoutParams.() -> Unit) {
    layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply(block)
}
