/*
 * Builds a KeyboardVisibilityDetector for an activity; it attaches its insets listener as soon as
 * it is constructed and reports to the given callback.
 */
package com.instabug.library.sessionV3.ratingDialogDetection

import android.app.Activity

internal class KeyboardDetectorProvider : KeyboardEventListenerProvider {
    override fun createDetector(
        activity: Activity,
        keyboardCallback: KeyboardVisibilityDetector.KeyboardVisibilityCallback
    ): KeyboardVisibilityDetector {
        return KeyboardVisibilityDetector(activity, keyboardCallback)
    }
}
