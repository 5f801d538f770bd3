/*
 * Every method has an empty default body, so an implementer overrides only the events it needs,
 * and EmptyAPMUiTraceActivityCallbacks reacts to none of them.
 */
package com.instabug.apm.uitrace.activitycallbacks

import android.app.Activity
import android.os.Bundle
import com.instabug.apm.model.EventTimeMetricCapture

/** Activity lifecycle events with their capture times and the id of the UI trace they belong to. */
interface APMUiTraceActivityCallbacks {
    /**
     * Only the pre-created, created and resumed events carry the UI trace id; the others identify
     * the screen only through the activity.
     */
    fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?, timeMetric: EventTimeMetricCapture, uiTraceId: Long) {}
    fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?, timeMetric: EventTimeMetricCapture, uiTraceId: Long) {}
    fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?, timeMetric: EventTimeMetricCapture) {}
    fun onActivityPreStarted(activity: Activity, timeMetric: EventTimeMetricCapture) {}
    fun onActivityStarted(activity: Activity, timeMetric: EventTimeMetricCapture) {}
    fun onActivityPostStarted(activity: Activity, timeMetric: EventTimeMetricCapture) {}
    fun onActivityPreResumed(activity: Activity, timeMetric: EventTimeMetricCapture) {}
    fun onActivityResumed(activity: Activity, timeMetric: EventTimeMetricCapture, uiTraceId: Long) {}
    fun onActivityPostResumed(activity: Activity, timeMetric: EventTimeMetricCapture) {}
    fun onActivityPaused(activity: Activity, timeMetric: EventTimeMetricCapture) {}
    /**
     * Stop and the later events carry no time metric; stop reports instead whether the app went to
     * the background.
     */
    fun onActivityStopped(activity: Activity, isAppInBackground: Boolean) {}
    fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    fun onActivityDestroyed(activity: Activity) {}
    /**
     * Not tied to any activity; an implementer ignores these unless it overrides them.
     */
    fun observeAPMSessions() {}
    fun stopObservingAPMSessions() {}
}

class EmptyAPMUiTraceActivityCallbacks : APMUiTraceActivityCallbacks
