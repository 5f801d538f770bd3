/*
 * Bridges a custom-drawn view's virtual items to Android accessibility by forwarding the
 * ExploreByTouchHelper callbacks to a VirtualViewsInfoProvider. Hit testing, the list of visible
 * items and click handling all come from the provider. After the provider fills in each virtual
 * node, this class adds a labelled click action and makes the node focusable and important for
 * accessibility.
 */
package com.instabug.survey.ui.custom

import android.os.Bundle
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.customview.widget.ExploreByTouchHelper
import com.instabug.survey.R

class CustomExploreByTouchHelper(
    private val provider: VirtualViewsInfoProvider,
) : ExploreByTouchHelper(provider.view) {

    /**
     * Built on first use, because the label needs the view's resources for the localized text.
     */
    private val actionClick by lazy {
        AccessibilityNodeInfoCompat.AccessibilityActionCompat(
            AccessibilityNodeInfoCompat.ACTION_CLICK,
            provider.view.resources.getString(R.string.ib_action_select)
        )
    }

    override fun getVirtualViewAt(x: Float, y: Float): Int {
        return provider.getPositionAt(x, y)
    }

    override fun getVisibleVirtualViews(virtualViewIds: MutableList<Int>?) {
        // A null list from the framework is skipped; otherwise the provider's ids are appended to
        // whatever the list already holds.
        virtualViewIds?.apply { addAll(provider.getVirtualViews()) }
    }

    override fun onPerformActionForVirtualView(
        virtualViewId: Int, action: Int, arguments: Bundle?
    ): Boolean {
        // Only click actions are handled; other actions and the arguments are ignored
        if (action == AccessibilityNodeInfoCompat.ACTION_CLICK) {
            provider.onClickActionForPosition(virtualViewId)
            // Returning true reports the click to the framework as handled.
            return true
        }
        return false
    }

    override fun onPopulateNodeForVirtualView(
        virtualViewId: Int,
        node: AccessibilityNodeInfoCompat
    ) {
        provider.populateNodeForVirtualView(virtualViewId, node)

        // Added after the provider has populated the node, so the provider's own setup is kept;
        // the action is rebuilt from the cached id and label and placed on the wrapped platform
        // node.
        node.unwrap().addAction(android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction(actionClick.id, actionClick.label))
        node.isImportantForAccessibility = true
        node.isFocusable = true
    }
}
