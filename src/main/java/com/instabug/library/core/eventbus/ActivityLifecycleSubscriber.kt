/*
 * Registers itself with the Application for activity lifecycle callbacks and forwards only resumes
 * and pauses to the handler. subscribe and unsubscribe are synchronized and pair up through the
 * stored application.
 */
package com.instabug.library.core.eventbus

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.instabug.library.Instabug

/** Hands the app's activity resumes and pauses to [handler] between subscribe() and unsubscribe(). */
class ActivityLifecycleSubscriber(private val handler: DefaultActivityLifeCycleEventHandler) :
    Application.ActivityLifecycleCallbacks {

    /**
     * Non-null exactly while registered, and it is the instance that unregister must be called on.
     */
    private var application: Application? = null

    @Synchronized
    fun subscribe() {
        if (application != null) return
        // If the context is not an Application, nothing is registered and the field stays null, so
        // a later subscribe() tries again.
        application = (Instabug.getApplicationContext() as? Application)?.also { it.registerActivityLifecycleCallbacks(this) }
    }

    @Synchronized
    fun unsubscribe() {
        application?.unregisterActivityLifecycleCallbacks(this)
        application = null
    }

    override fun onActivityResumed(activity: Activity) = handler.handleActivityResumed()
    override fun onActivityPaused(activity: Activity) = handler.handleActivityPaused()
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
