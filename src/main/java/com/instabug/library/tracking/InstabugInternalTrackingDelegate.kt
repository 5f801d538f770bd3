package com.instabug.library.tracking

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.instabug.library._InstabugActivity
import com.instabug.library.core.CoreSessionManager
import com.instabug.library.core.eventbus.AppStateEvent
import com.instabug.library.core.eventbus.AppStateEventBus
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.sessioncontroller.ManualSessionControl
import java.lang.ref.WeakReference

/**
 * Follows the app's activities: the current one, how many are started, and the app's going to the
 * foreground (first started activity: a session starts) and to the background (last stopped: it finishes).
 */
class InstabugInternalTrackingDelegate private constructor() : Application.ActivityLifecycleCallbacks {

    private var current: WeakReference<Activity>? = null

    @Volatile
    var startedActivitiesCount = 0
        private set

    val currentActivity: Activity?
        get() = current?.get()

    private var registeredOn: Application? = null
    private var sdkScreenResumed = false
    private var stoppedForConfigurationChange = false

    @Synchronized
    fun register(application: Application) {
        if (registeredOn === application) return
        registeredOn?.unregisterActivityLifecycleCallbacks(this)
        application.registerActivityLifecycleCallbacks(this)
        registeredOn = application
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        current = WeakReference(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        current = WeakReference(activity)
        if (++startedActivitiesCount == 1 && !stoppedForConfigurationChange) {
            AppStateEventBus.post(AppStateEvent.ForegroundAppStateEvent())
            if (!ManualSessionControl.isManualSessionControlEnabled()) CoreSessionManager.start()
        }
        stoppedForConfigurationChange = false
    }

    override fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
        // back from the SDK's own screens to the app's: the SDK may show what waited
        if (sdkScreenResumed && activity !is _InstabugActivity) IBGCoreEventPublisher.post(IBGSdkCoreEvent.ForegroundAvailable)
        sdkScreenResumed = activity is _InstabugActivity
    }

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) {
        stoppedForConfigurationChange = activity.isChangingConfigurations
        if (startedActivitiesCount > 0 && --startedActivitiesCount == 0 && !stoppedForConfigurationChange) {
            AppStateEventBus.post(AppStateEvent.BackgroundAppStateEvent())
            if (!ManualSessionControl.isManualSessionControlEnabled()) CoreSessionManager.finish()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) {
        if (current?.get() === activity) current = null
    }

    companion object {
        private val instance = InstabugInternalTrackingDelegate()

        @JvmStatic
        fun getInstance() = instance
    }
}
