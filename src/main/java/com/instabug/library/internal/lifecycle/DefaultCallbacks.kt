/*
 * Gives Android's activity and component callback interfaces empty bodies, so an implementer
 * overrides only the events it handles.
 */
package com.instabug.library.internal.lifecycle

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle

/** Activity callbacks that do nothing unless overridden. */
interface DefaultActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    /**
     * Each body returns Unit, so a class can register for activity callbacks while handling just
     * one event.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}

/** Component callbacks that do nothing unless overridden. */
interface DefaultComponentCallbacks : ComponentCallbacks2 {
    override fun onConfigurationChanged(newConfig: Configuration) = Unit
    @Deprecated("Deprecated in Android")
    override fun onLowMemory() = Unit
    /**
     * Every trim level is ignored here, and onLowMemory does nothing either, so a class that frees
     * memory must override these.
     */
    override fun onTrimMemory(level: Int) = Unit
}
