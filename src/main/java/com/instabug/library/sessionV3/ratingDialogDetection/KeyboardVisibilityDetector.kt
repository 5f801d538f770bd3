/*
 * Watches the activity's decor view for window insets and reports when the IME changes between
 * shown and hidden, with a microsecond timestamp. The listener is set in the constructor and
 * cleared by unregisterInsetsListener. The activity is held weakly, so both do nothing once it is
 * gone.
 */
package com.instabug.library.sessionV3.ratingDialogDetection

import android.app.Activity
import android.view.View
import android.view.WindowInsets
import com.instabug.library.util.threading.PoolProvider
import java.lang.ref.WeakReference

internal class KeyboardVisibilityDetector(
    activity: Activity,
    private val callback: KeyboardVisibilityCallback
) {

    interface KeyboardVisibilityCallback {
        fun onKeyboardVisibilityChanged(isVisible: Boolean, timeStampMicros: Long)
    }

    private val activityRef = WeakReference(activity)
    private var keyboardVisible = false

    private val insetsListener = View.OnApplyWindowInsetsListener { _, insets ->
        val timeStampMicros = System.nanoTime() / 1000
        PoolProvider.postOrderedIOTask("KeyboardListener") {
            val shouldBeVisible = insets.isVisible(WindowInsets.Type.ime())
            // Only a change from the last seen state is reported, so repeated insets with the same
            // IME state send nothing.
            if (shouldBeVisible != keyboardVisible) {
                keyboardVisible = shouldBeVisible
                notifyKeyboardVisibility(keyboardVisible, timeStampMicros)
            }
        }
        // The insets are returned unchanged, so the view still applies them normally.
        insets
    }

    init {
        registerInsetsListener()
    }

    private fun registerInsetsListener() {
        activityRef.get()?.window?.decorView?.setOnApplyWindowInsetsListener(insetsListener)
    }

    fun unregisterInsetsListener() {
        activityRef.get()?.window?.decorView?.setOnApplyWindowInsetsListener(null)
    }

    private fun notifyKeyboardVisibility(isVisible: Boolean, timeStampMicros: Long) {
        callback.onKeyboardVisibilityChanged(isVisible, timeStampMicros)
    }
}
