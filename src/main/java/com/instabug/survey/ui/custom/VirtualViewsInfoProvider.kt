/*
 * Supplies a custom view's virtual items to the accessibility helper: their ids, hit testing, node
 * contents and click handling, all keyed by integer position.
 */
package com.instabug.survey.ui.custom

import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

interface VirtualViewsInfoProvider {

    /**
     * The returned value is used as the id of the virtual view under the touch point.
     */
    fun getPositionAt(x: Float, y: Float): Int

    fun getVirtualViews(): List<Int>

    val view: View

    fun populateNodeForVirtualView(position: Int, info: AccessibilityNodeInfoCompat)

    fun onClickActionForPosition(position: Int)
}
