/*
 * Fans each activity lifecycle event out to every callback currently registered through add, so
 * several UI-trace listeners can be driven from one APMUiTraceActivityCallbacks hook.
 * Registration, removal and dispatch all lock the same weakly keyed set, so a membership change
 * never interleaves with a dispatch loop. A callback that has been garbage collected drops out of
 * the set and receives no later events.
 */
package com.instabug.apm.uitrace.activitycallbacks

import android.app.Activity
import android.os.Bundle
import com.instabug.apm.model.EventTimeMetricCapture
import java.util.Collections
import java.util.WeakHashMap

internal class CompositeApmUiTraceActivityCallbacks : APMUiTraceActivityCallbacks {
    // Callbacks are held weakly so registering here does not keep them alive
    private val callbacks: MutableSet<APMUiTraceActivityCallbacks> =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<APMUiTraceActivityCallbacks, Boolean>()))

    /**
     * Returns false and changes nothing when an equal callback is already registered, because the
     * backing set keys by equals and hashCode, so one callback never runs twice for the same
     * event.
     */
    fun add(callback: APMUiTraceActivityCallbacks): Boolean {
        return callbacks.add(callback)
    }

    /**
     * Returns false when the callback was never added or has already been collected. A remove
     * waits for any dispatch in progress, because both use the set's monitor, so the callback gets
     * no events after it returns.
     */
    fun remove(callback: APMUiTraceActivityCallbacks): Boolean {
        return callbacks.remove(callback)
    }

    /**
     * Iterating a synchronizedSet is not atomic by itself, so every override runs its loop inside
     * synchronized(callbacks), the monitor that add and remove also use. Without it, a concurrent
     * add or remove could throw ConcurrentModificationException partway through a dispatch.
     */
    override fun onActivityPreCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture,
        uiTraceId: Long,
    ) = synchronized(callbacks) {
        // Iteration follows the WeakHashMap's hashing, not registration order, so listeners must
        // not rely on running before one another.
        for (callback in callbacks) {
            callback.onActivityPreCreated(activity, savedInstanceState, timeMetric, uiTraceId)
        }
    }

    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture,
        uiTraceId: Long,
    ) = synchronized(callbacks) {
        for (callback in callbacks) {
            callback.onActivityCreated(activity, savedInstanceState, timeMetric, uiTraceId)
        }
    }

    /**
     * Only the pre-created, created and resumed events pass a uiTraceId through; this event and
     * the other forwarded events carry none.
     */
    override fun onActivityPostCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture,
    ) = synchronized(callbacks) {
        for (callback in callbacks) {
            callback.onActivityPostCreated(activity, savedInstanceState, timeMetric)
        }
    }

    override fun onActivityPreStarted(activity: Activity, timeMetric: EventTimeMetricCapture) =
        synchronized(callbacks) {
            for (callback in callbacks) {
                callback.onActivityPreStarted(activity, timeMetric)
            }
        }

    override fun onActivityStarted(activity: Activity, timeMetric: EventTimeMetricCapture) =
        synchronized(callbacks) {
            for (callback in callbacks) {
                callback.onActivityStarted(activity, timeMetric)
            }
        }

    override fun onActivityPostStarted(activity: Activity, timeMetric: EventTimeMetricCapture) =
        synchronized(callbacks) {
            for (callback in callbacks) {
                callback.onActivityPostStarted(activity, timeMetric)
            }
        }

    override fun onActivityPreResumed(activity: Activity, timeMetric: EventTimeMetricCapture) =
        synchronized(callbacks) {
            for (callback in callbacks) {
                callback.onActivityPreResumed(activity, timeMetric)
            }
        }

    override fun onActivityResumed(
        activity: Activity,
        timeMetric: EventTimeMetricCapture,
        uiTraceId: Long,
    ) = synchronized(callbacks) {
        for (callback in callbacks) {
            callback.onActivityResumed(activity, timeMetric, uiTraceId)
        }
    }

    override fun onActivityPostResumed(activity: Activity, timeMetric: EventTimeMetricCapture) =
        synchronized(callbacks) {
            for (callback in callbacks) {
                callback.onActivityPostResumed(activity, timeMetric)
            }
        }

    override fun onActivityPaused(activity: Activity, timeMetric: EventTimeMetricCapture) =
        synchronized(callbacks) {
            for (callback in callbacks) {
                callback.onActivityPaused(activity, timeMetric)
            }
        }

    /**
     * isAppInBackground is passed to each callback unchanged, because this class works out nothing
     * about app state.
     */
    override fun onActivityStopped(activity: Activity, isAppInBackground: Boolean) =
        synchronized(callbacks) {
            for (callback in callbacks) {
                callback.onActivityStopped(activity, isAppInBackground)
            }
        }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) =
        synchronized(callbacks) {
            for (callback in callbacks) {
                callback.onActivitySaveInstanceState(activity, outState)
            }
        }

    override fun onActivityDestroyed(activity: Activity) = synchronized(callbacks) {
        for (callback in callbacks) {
            callback.onActivityDestroyed(activity)
        }
    }
}
