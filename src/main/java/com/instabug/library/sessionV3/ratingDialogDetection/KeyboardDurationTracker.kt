/*
 * Sums, in microseconds, how long the soft keyboard stays visible, using show and hide events from
 * a detector that it creates for an activity. Each show records a start time, and each hide adds
 * the hide time minus that start to a running total. reset detaches the listener and clears all
 * state.
 */
package com.instabug.library.sessionV3.ratingDialogDetection

import android.app.Activity
import java.lang.ref.WeakReference

internal class KeyboardDurationTracker(
    private val keyboardEventListenerProvider: KeyboardEventListenerProvider
) : KeyboardTracker, KeyboardVisibilityDetector.KeyboardVisibilityCallback {

    private var keyboardStartMicros: Long? = null
    private var totalKeyboardDurationMicros: Long = 0

    /**
     * Held weakly, so the tracker does not keep the detector alive. Once the detector is
     * collected, the next attach creates a new one.
     */
    private var activityRef: WeakReference<KeyboardVisibilityDetector>? = null

    override fun attachToActivity(activity: Activity) {
        if (activityRef == null || activityRef?.get() == null) {
            val keyboardVisibilityDetector =
                keyboardEventListenerProvider.createDetector(activity, this)
            activityRef = WeakReference(keyboardVisibilityDetector)
        }
    }

    override fun onKeyboardVisibilityChanged(isVisible: Boolean, timestamp: Long) {
        if (isVisible) {
            keyboardStartMicros = timestamp
        } else {
            recordKeyboardHidden(timestamp)
        }
    }

    /**
     * A total of zero is returned as null, so a keyboard that was never shown is reported as
     * absent rather than as 0.
     */
    override fun getKeyboardDurationMicros(): Long? =
        if (totalKeyboardDurationMicros > 0) {
            totalKeyboardDurationMicros
        } else {
            null
        }

    override fun reset() {
        activityRef?.get()?.unregisterInsetsListener()
        activityRef = null
        keyboardStartMicros = null
        totalKeyboardDurationMicros = 0L
    }

    private fun recordKeyboardHidden(timestamp: Long) {
        // A hide with no recorded start, such as a second hide in a row, adds nothing. For
        // example, shown at 1,000 and hidden at 4,500 adds 3,500.
        keyboardStartMicros?.takeIf { it > 0 }?.let {
            totalKeyboardDurationMicros += (timestamp - it)
            keyboardStartMicros = null
        }
    }
}
