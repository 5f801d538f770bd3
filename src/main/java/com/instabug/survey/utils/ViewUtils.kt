/*
 * Grows a view's padding by the system bar, display cutout and keyboard insets on the chosen
 * sides. The padding is recomputed on every insets pass from the padding the view had when the
 * listener was installed.
 */
package com.instabug.survey.utils

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

internal fun View.addSystemWindowInsetToPadding(
    left: Boolean,
    top: Boolean,
    right: Boolean,
    bottom: Boolean
) {
    // Captured once, so repeated insets passes add to the original padding instead of stacking;
    // for example, 16 top padding plus a 24 inset gives 40 on every pass, not 64.
    val initialPaddingLeft = paddingLeft
    val initialPaddingTop = paddingTop
    val initialPaddingRight = paddingRight
    val initialPaddingBottom = paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, windowInsets ->
        val insets: Insets = windowInsets.getInsets(
            WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout() or
                WindowInsetsCompat.Type.ime()
        )
        // Negative inset values are clamped to zero, and sides that were not chosen keep their
        // original padding.
        view.setPadding(
            initialPaddingLeft + if (left) insets.left.coerceAtLeast(0) else 0,
            initialPaddingTop + if (top) insets.top.coerceAtLeast(0) else 0,
            initialPaddingRight + if (right) insets.right.coerceAtLeast(0) else 0,
            initialPaddingBottom + if (bottom) insets.bottom.coerceAtLeast(0) else 0,
        )
        // Returning consumed insets stops child views from applying them again.
        WindowInsetsCompat.CONSUMED
    }
}
