/*
 * Turns activity and memory callbacks into session Start and Stop events sent to SessionManager.
 * One flag, firstResumePending, starts as true. The first resume that sees it true sends a Start
 * and clears it, and every Stop sets it again, so the next resume opens a fresh session. A Stop
 * marked as from background is sent when the started-activities counter reads zero on an activity
 * stop or destroy. A Stop marked as not from background is sent when the UI-hidden memory trim
 * level arrives. Each resume and destroy is also passed to the rating dialog detector by the
 * activity's simple class name.
 */
package com.instabug.library.sessionV3.manager

import android.app.Activity
import android.content.ComponentCallbacks2
import android.os.Bundle
import com.instabug.library.internal.lifecycle.DefaultActivityLifecycleCallbacks
import com.instabug.library.internal.lifecycle.DefaultComponentCallbacks
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.model.v3Session.SessionEvent
import com.instabug.library.sessionV3.di.SessionServiceLocator
import com.instabug.library.sessionV3.ratingDialogDetection.RatingDialogDetector
import com.instabug.library.tracking.StartedActivitiesCounter

object SessionLifecycleListener : DefaultActivityLifecycleCallbacks, DefaultComponentCallbacks {

    /**
     * True while the next resumed activity should start a new session.
     */
    private var firstResumePending = true

    /**
     * Fetched from the core service locator on each access, not cached in this object.
     */
    private val activitiesCounter: StartedActivitiesCounter
        get() = CoreServiceLocator.getStartedActivitiesCounter()


    /**
     * Also looked up on each access, so it follows whatever detector the session locator holds.
     */
    private val activityTracker: RatingDialogDetector
        get() = SessionServiceLocator.ratingDialogDetector

    override fun onActivityResumed(activity: Activity) {
        if (firstResumePending) {
            startNewSession()
        }

        // Called on every resume, not only when a Start was just sent, and after any Start so the
        // session already exists.
        activityTracker.onSessionStarted(activity::class.simpleName)
        activityTracker.onActivityResumed(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        activityTracker.onSessionEnded(activity::class.simpleName)

        // The configuration-change check keeps a rotation, where the activity is destroyed and
        // recreated, from ending the session.
        if (activitiesCounter.count == 0 && !activity.isChangingConfigurations) {
            onNoActivitiesRunning()
        }
    }

    /**
     * Stops the session once no started activities remain.
     */
    override fun onActivityStopped(activity: Activity) {
        if (activitiesCounter.count == 0 && !activity.isChangingConfigurations) {
            onNoActivitiesRunning()
        }
    }

    override fun onTrimMemory(level: Int) {
        // A memory trim is not reported as coming from the background
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            dispatchSessionState(false)
        }
    }

    private fun onNoActivitiesRunning() {
        dispatchSessionState(true)
    }

    /**
     * Dispatch new app's state to [SessionManager]
     *
     * @param fromBackground
     *   Defines the reason a session stopped.
     */
    private fun dispatchSessionState(fromBackground: Boolean) {
        SessionManager.handleEvent(SessionEvent.Stop(fromBackground = fromBackground))

        // A later Stop with no resume in between sends another Stop, but only one Start follows on
        // the next resume.
        firstResumePending = true
    }

    private fun startNewSession() {
        SessionManager.handleEvent(SessionEvent.Start(fromForegroundEvent = true))
        firstResumePending = false
    }
}
