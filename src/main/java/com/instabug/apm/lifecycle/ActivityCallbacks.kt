package com.instabug.apm.lifecycle

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.uitrace.di.UiTracesServiceLocator
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Registers the APM's activity lifecycle callbacks with the application, once: app launches, and
 * the UI-trace callbacks (UI traces, screen loading, custom traces) fed with each event's time.
 */
class ActivityCallbacks(context: Context, private val isCrossPlatform: Boolean) {

    private val application = context.applicationContext as? Application
    private var registered: List<Application.ActivityLifecycleCallbacks> = emptyList()

    @Synchronized
    fun register() {
        val app = application ?: return
        if (registered.isNotEmpty()) return
        registered = listOf(ServiceLocator.getAppLaunchLifeCycleCallbacks(app, isCrossPlatform), UiTraceLifecycleForwarder())
        registered.forEach(app::registerActivityLifecycleCallbacks)
    }

    @Synchronized
    fun unregister() {
        registered.forEach { application?.unregisterActivityLifecycleCallbacks(it) }
        registered = emptyList()
    }
}

/** The ids of UI traces, automatic and the app's own, one sequence so that no two traces share one. */
internal val uiTraceIds = AtomicLong(System.currentTimeMillis() * 1000)

/**
 * Hands each activity event, with its capture time, to the APM UI-trace callbacks. An activity's
 * UI trace id is made when it is created or resumed without one, and dropped when it pauses, so
 * each resume of an activity is a trace of its own.
 */
private class UiTraceLifecycleForwarder : Application.ActivityLifecycleCallbacks {

    private val callbacks get() = UiTracesServiceLocator.getApmUiTraceActivityCallbacks()
    private val traceIds = WeakHashMap<Activity, Long>()
    private var startedActivities = 0

    private fun Activity.traceId(): Long = traceIds.getOrPut(this) { uiTraceIds.incrementAndGet() }
    private val now get() = EventTimeMetricCapture()

    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
        com.instabug.apm.fragment.FragmentEventDispatcher.register(activity) // fragment spans follow its fragments
        callbacks.onActivityPreCreated(activity, savedInstanceState, now, activity.traceId())
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            com.instabug.apm.fragment.FragmentEventDispatcher.register(activity) // no pre-created callback below API 29
        }
        callbacks.onActivityCreated(activity, savedInstanceState, now, activity.traceId())
    }

    override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) =
        callbacks.onActivityPostCreated(activity, savedInstanceState, now)

    override fun onActivityPreStarted(activity: Activity) = callbacks.onActivityPreStarted(activity, now)

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        callbacks.onActivityStarted(activity, now)
    }

    override fun onActivityPostStarted(activity: Activity) = callbacks.onActivityPostStarted(activity, now)
    override fun onActivityPreResumed(activity: Activity) = callbacks.onActivityPreResumed(activity, now)
    override fun onActivityResumed(activity: Activity) = callbacks.onActivityResumed(activity, now, activity.traceId())
    override fun onActivityPostResumed(activity: Activity) = callbacks.onActivityPostResumed(activity, now)

    override fun onActivityPaused(activity: Activity) {
        callbacks.onActivityPaused(activity, now)
        traceIds.remove(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities = (startedActivities - 1).coerceAtLeast(0)
        callbacks.onActivityStopped(activity, startedActivities == 0)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) =
        callbacks.onActivitySaveInstanceState(activity, outState)

    override fun onActivityDestroyed(activity: Activity) {
        callbacks.onActivityDestroyed(activity)
        traceIds.remove(activity)
    }
}
