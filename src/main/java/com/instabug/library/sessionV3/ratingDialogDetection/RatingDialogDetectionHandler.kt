package com.instabug.library.sessionV3.ratingDialogDetection

import android.app.Activity

/** Follows the Play review activity: its creation, and when it is shown (resumed) and gone (destroyed). */
internal interface RatingDialogDetectionHandler {
    fun onActivityResumed(activity: Activity)
    fun onSessionStarted(activityName: String?)
    fun onSessionEnded(activityName: String?)
}

internal interface KeyboardDurationDetector {
    fun initialize(activity: Activity)
    fun getKeyboardDuration(): Long?
    fun reset()
}

/** Sums how long the keyboard was shown over the activity it is attached to. */
internal interface KeyboardTracker : KeyboardDurationDetector {
    fun attachToActivity(activity: Activity)
    fun getKeyboardDurationMicros(): Long?
    override fun initialize(activity: Activity) = attachToActivity(activity)
    override fun getKeyboardDuration(): Long? = getKeyboardDurationMicros()
}

internal interface KeyboardEventListenerProvider {
    fun createDetector(
        activity: Activity,
        keyboardCallback: KeyboardVisibilityDetector.KeyboardVisibilityCallback
    ): KeyboardVisibilityDetector
}

/** Marks rating dialogs that follow the app's own store-rating call. */
internal interface CustomStoreRateHandler {
    fun applyCustomRateMode(endTimeStampMicros: Long, dialogData: String?): String?
    fun reset()
    fun onCustomRatingInvoked(timeStampMicros: Long)
}
