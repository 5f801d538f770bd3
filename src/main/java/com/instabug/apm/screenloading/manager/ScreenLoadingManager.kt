/*
 * Declares the screen-loading contract: start or stop capture, end or report a single load (native
 * by activity class, cross-platform by trace id), and cache or end pending traces.
 */
package com.instabug.apm.screenloading.manager

import android.app.Activity
import com.instabug.apm.model.EventTimeMetricCapture

internal interface ScreenLoadingManager {
    fun start()
    fun startSynchronous()
    fun <T : Activity> endScreenLoading(
        activityClass: Class<T>?,
        timeMetric: EventTimeMetricCapture?,
    )

    fun onStateChanged()
    fun cacheCurrentScreenLoadingCP()
    fun endAll()

    fun reportScreenLoadingCP(
        startTimeStampMicro: Long?,
        durationMicro: Long?,
        uiTraceId: Long?
    )

    fun endScreenLoadingCP(
        timeStampMicro: Long?,
        uiTraceId: Long?
    )
}
