package com.instabug.apm.screenloading.repo

import com.instabug.apm.model.EventTimeMetricCapture

/**
 * Abstracts the model level for native screen loading metrics capturing.
 */
internal interface NativeScreenLoadingRepo {
    /**
     * Adds activity event to UIMetric object.
     *
     * @param screenName String which represent name of a Activity
     * @param timeMetric [EventTimeMetricCapture]
     * @param activityEvent number representing the event type
     */
    fun addStage(
        screenName: String,
        timeMetric: EventTimeMetricCapture,
        activityEvent: Int,
    )

    /**
     * start UIMetrics capturing
     * @param screenName refers to the screen name for which we start to capture
     * @param uiTraceId refers to the uiTrace in which the screen loading metrics occurred
     * */
    fun start(screenName: String, uiTraceId: Long)

    /**
     * clear all the stored UIMetrics
     * */
    fun clearAll()

    /**
     * stop and persist the UIMetrics object with sdk cache
     * @param screenName String which represent name of a fragment/Activity
     * */

    fun end(screenName: String)

    /**
     * Stop any remaining UIMetrics object captured with sdk before shutting down gracefully.
     * */
    fun endAll()

    /**
     * Mark App resumed time as the post run for the given screen in case it hasn't reported before.
     * @param screenName String which represent name of a fragment/Activity
     * @param timeMetric [EventTimeMetricCapture]
     */
    fun addResumedPostRunStage(
        screenName: String,
        timeMetric: EventTimeMetricCapture,
    )

    /**
     * start UIMetrics if it wasn't started before
     * @param screenName refers to the screen name for which we start to capture
     * @param uiTraceId refers to the uiTrace in which the screen loading metrics occurred
     * */
    fun startIfNotStarted(screenName: String, uiTraceId: Long)

    /**
     * Set End Screen Loading event for a given activity
     * @param screenName String which represent name of a Activity
     * @param timeMetric [EventTimeMetricCapture]
     * @return `true` if handler exists, `false` otherwise
     * */
    fun setEndScreenLoadingStage(
        screenName: String,
        timeMetric: EventTimeMetricCapture,
    ): Boolean
}
