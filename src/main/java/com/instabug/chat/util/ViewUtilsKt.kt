@file:JvmName("ViewUtilsKt")

package com.instabug.chat.util

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

private val allInsetsTypeApplied =
    WindowInsetsCompat.Type.ime() or WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()

/**
 * Adds [inset] to this value when [applyInset] is set, ignoring negative insets.
 */
fun Int.addInset(applyInset: Boolean, inset: Int): Int =
    this + if (applyInset) inset.coerceAtLeast(0) else 0

/**
 * This extension function could be used to apply the insets to the view padding as needed.
 * This extension uses [ViewCompat.setOnApplyWindowInsetsListener] under the hood.
 *
 * @param left: Boolean flag to apply <b>left inset</b> or not
 * @param top: Boolean flag to apply <b>top inset</b> or not
 * @param right: Boolean flag to apply <b>right inset</b> or not
 * @param bottom: Boolean flag to apply <b>bottom inset</b> or not
 * @param callBack: an optional callback to be invoked with the view [androidx.core.graphics.Insets]
 * ## Note ##
 * In case you need to apply <b>left or right insets</b> please try [padding Start] or [padding end] instead and follow
 * the language direction to be applied correctly.
 */
@JvmOverloads
public fun View.addSystemWindowInsetToPadding(
    left: Boolean,
    top: Boolean,
    right: Boolean,
    bottom: Boolean,
    callBack: ((Insets) -> Unit)? = null
) = addSystemWindowInsetToPadding(left, top, right, bottom, allInsetsTypeApplied, callBack)

public fun View.addSystemWindowInsetToPadding(
    left: Boolean,
    top: Boolean,
    right: Boolean,
    bottom: Boolean,
    insetType: Int
) = addSystemWindowInsetToPadding(left, top, right, bottom, insetType, null)

/**
 * @param insetType: the insets types to be passed to [androidx.core.view.WindowInsetsCompat.getInsets].
 * The right value to choose is either [androidx.core.view.WindowInsetsCompat.Type.systemBars] for less cases
 * or [androidx.core.view.WindowInsetsCompat.Type.systemBars] | [androidx.core.view.WindowInsetsCompat.Type.displayCutout]
 * for more specific cases.
 */
public fun View.addSystemWindowInsetToPadding(
    left: Boolean,
    top: Boolean,
    right: Boolean,
    bottom: Boolean,
    insetType: Int,
    callBack: ((Insets) -> Unit)? = null,
) {

    val currentPaddingLeft = paddingLeft
    val currentPaddingTop = paddingTop
    val currentPaddingRight = paddingRight
    val currentPaddingBottom = paddingBottom

    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        val windowInsets = insets.getInsets(insetType)
        view.setPadding(
            currentPaddingLeft.addInset(left, windowInsets.left),
            currentPaddingTop.addInset(top, windowInsets.top),
            currentPaddingRight.addInset(right, windowInsets.right),
            currentPaddingBottom.addInset(bottom, windowInsets.bottom)
        )
        callBack?.invoke(windowInsets)
        WindowInsetsCompat.CONSUMED
    }
}
