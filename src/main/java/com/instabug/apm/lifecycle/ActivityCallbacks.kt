package com.instabug.apm.lifecycle

import android.app.Application
import android.content.Context
import com.instabug.apm.di.ServiceLocator

/** Registers the APM's activity lifecycle callbacks (app launches) with the application, once. */
class ActivityCallbacks(context: Context, private val isCrossPlatform: Boolean) {

    private val application = context.applicationContext as? Application
    private var registered = false

    @Synchronized
    fun register() {
        val app = application ?: return
        if (registered) return
        app.registerActivityLifecycleCallbacks(ServiceLocator.getAppLaunchLifeCycleCallbacks(app, isCrossPlatform))
        registered = true
    }
}
