/*
 * Decides whether and when to show the onboarding (welcome message) screen and then opens it.
 * showIntroMessage waits ten seconds and hands off to showWelcomeMessage, which checks that the
 * SDK is enabled, the state is not 2 and the invocation events are not just NONE. If the app is in
 * the foreground and not busy, the screen opens at once. Otherwise a single core-event
 * subscription, kept in welcomeMessageIBGDisposable, retries later and is disposed after it acts.
 * Opening always goes through PresentationManager with a runnable that starts the activity only if
 * its intent resolves.
 */
package com.instabug.bug.onboardingbugreporting.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.instabug.bug.invocation.InvocationManager
import com.instabug.bug.onboardingbugreporting.OnboardingActivity
import com.instabug.bug.settings.BugSettings
import com.instabug.library.Instabug
import com.instabug.library.PresentationManager
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.invocation.InstabugInvocationEvent
import com.instabug.library.settings.SettingsManager
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.threading.PoolProvider
import com.instabug.library.util.threading.defensiveLog
import com.instabug.library.util.threading.reportOOM

class WelcomeMessageHelperApiImp : WelcomeMessageHelperApiContract {
    /**
     * Holds at most one pending subscription, and null means none; callers check it before
     * subscribing so repeated calls never stack subscribers.
     */
    private var welcomeMessageIBGDisposable: IBGDisposable? = null

    fun handleCoreEvents(welcomeMessageState: Int, coreEvent: IBGSdkCoreEvent) {
        if (coreEvent is IBGSdkCoreEvent.ForegroundAvailable) {
            // Only ForegroundAvailable triggers a retry, posted after 1000 ms; other events are
            // ignored and the subscription stays active.
            PoolProvider.postDelayedTask({ handleForegroundAvailable(welcomeMessageState) }, 1000)
        }
    }

    fun handleForegroundAvailable(welcomeMessageState: Int) {
        // check if any operation is in progress
        if (InstabugCore.isForegroundBusy()) {
            // Returns without unsubscribing, so the subscription survives and the next
            // ForegroundAvailable event tries again.
            return
        }
        // The open is posted to the main thread, then the subscription is disposed, so a
        // successful retry happens only once.
        PoolProvider.postMainThreadTask { openOnBoardingActivity(welcomeMessageState) }
        unsubscribeFromIBGWelcomeMessageEvents()
    }

    private fun openOnBoardingRunnable(welcomeMessageState: Int): Runnable {
        return Runnable {
            try {
                // With no current activity, or one that is finishing, nothing is shown and no
                // error is reported.
                val activity = InstabugInternalTrackingDelegate.getInstance()?.currentActivity
                if (activity != null && !activity.isFinishing
                ) {
                    val onBoardingIntent = OnboardingActivity.getIntent(activity, welcomeMessageState)
                    // Resolving first means startActivity is only called when some activity can
                    // handle the intent; otherwise a non-fatal is reported instead.
                    if (resolveActivity(activity, onBoardingIntent)) {
                        activity.startActivity(onBoardingIntent)
                    } else {
                        reportOnBoardingError(welcomeMessageState)
                    }
                }
            } catch (t: Throwable) {
                // Any throwable is swallowed here so the presented runnable never propagates it;
                // an OutOfMemoryError is additionally reported.
                defensiveLog(t)
                if (t is OutOfMemoryError) reportOOM(t)
            }
        }
    }

    /**
     * On API 33 and up the ResolveInfoFlags overload is used, and older versions use the int-flags
     * overload. The result is true only when a package manager exists and it returns a match.
     */
    private fun resolveActivity(target: Activity, onBoardingIntent: Intent): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            target.packageManager
                ?.resolveActivity(onBoardingIntent, PackageManager.ResolveInfoFlags.of(0))
        } else {
            target.packageManager?.resolveActivity(onBoardingIntent, 0)
        } != null

    private fun reportOnBoardingError(welcomeMessageState: Int) {
        // Send a non-fatal diagnostic event
        val cause =
            ActivityNotFoundException("OnboardingActivity")
        val message = "Failed to show welcome message with state: $welcomeMessageState\ndue to error at: "
        IBGDiagnostics.reportNonFatal(cause, "$message\n${cause.message ?: ""}")
    }

    fun isCurrentInvocationEventNotNone(): Boolean {
        val invocationEvents = InvocationManager.getInstance().currentInstabugInvocationEvents

        // Returns false only for a null list or a list whose single entry is NONE; an empty list
        // returns true, which is why callers also check isNullOrEmpty.
        return invocationEvents != null && !(invocationEvents.size == 1 && invocationEvents[0] == InstabugInvocationEvent.NONE)
    }

    fun openOnBoardingActivity(welcomeMessageState: Int) {
        // If PresentationManager has no instance, the safe call skips showing entirely.
        PresentationManager.getInstance()?.show(openOnBoardingRunnable(welcomeMessageState))
    }

    override fun showIntroMessage() {
        val shouldAutoShowOnboarding = SettingsManager.getInstance().shouldAutoShowOnboarding()
        InstabugSDKLogger.v("IBG-BR", "Checking if should show welcome message, \nShould show $shouldAutoShowOnboarding, " +
                "\nWelcome message state " + BugSettings.getInstance().welcomeMessageState
        )
        if (shouldAutoShowOnboarding) {
            // Uses the calling thread's looper, or the main looper if that thread has none; the
            // state and events are read inside the 10000 ms delay, so changes made meanwhile
            // count.
            Handler(Looper.myLooper() ?: Looper.getMainLooper()).postDelayed({
                val invocationEvents = InvocationManager.getInstance().currentInstabugInvocationEvents
                // Repeats the gates of showWelcomeMessage so nothing is logged or attempted when
                // they would fail.
                if (BugSettings.getInstance().welcomeMessageState != 2 && !invocationEvents.isNullOrEmpty() && isCurrentInvocationEventNotNone()) {
                    InstabugSDKLogger.v("IBG-BR", "get welcome message ${BugSettings.getInstance().welcomeMessageState}")
                    showWelcomeMessage(BugSettings.getInstance().welcomeMessageState)
                }

            }, 10000)
        }
    }

    override fun showWelcomeMessage(welcomeMessageState: Int) {
        // check that instabug is enabled
        if (!Instabug.isEnabled()) {
            InstabugSDKLogger.e("IBG-BR", "Cannot show intro message while SDK is Disabled")
            return
        }

        // State 2 is the disabled state, as the log message states.
        if (welcomeMessageState == (2)) {
            InstabugSDKLogger.e(
                "IBG-BR",
                "Cannot show onboarding message while WelcomeMessageState is DISABLED"
            )
            return
        }

        val invocationEvents =
            InvocationManager.getInstance().currentInstabugInvocationEvents

        if (invocationEvents.isNullOrEmpty() || !isCurrentInvocationEventNotNone()) {
            InstabugSDKLogger.e(
                "IBG-BR",
                "Cannot show onboarding message while invocation event is NONE"
            )
            return
        }

        // check whether app in foreground or not using session
        if (InstabugCore.isAppOnForeground()) {
            // app is in foreground so I can open on boarding activity with state
            if (InstabugCore.isForegroundNotBusy()) {
                openOnBoardingActivity(welcomeMessageState)
            } else {
                // foreground is busy, wait until it becomes available
                if (welcomeMessageIBGDisposable == null) {
                    // Only the first pending call subscribes; its welcomeMessageState is captured,
                    // and later calls made while it is pending are dropped.
                    welcomeMessageIBGDisposable = IBGCoreEventSubscriber.subscribe {
                        handleCoreEvents(
                            welcomeMessageState,
                            it
                        )
                    }

                }

            }
        } else {
            // App in background: waits for a session event instead of foreground availability.
            if (welcomeMessageIBGDisposable == null) {
                welcomeMessageIBGDisposable =
                    IBGCoreEventSubscriber.subscribe {
                        if (it is IBGSdkCoreEvent.Session) {
                            if (it is IBGSdkCoreEvent.Session.SessionStarted) {
                                if (!InstabugCore.isForegroundBusy()) {
                                    openOnBoardingActivity(welcomeMessageState)
                                }
                            }
                            // Any Session event ends the wait, so if a non-start session event
                            // arrives first, the screen is never shown from this subscription.
                            unsubscribeFromIBGWelcomeMessageEvents()
                        }
                    }

            }
        }
    }


    /**
     * Clearing the field lets a later showWelcomeMessage subscribe again.
     */
    fun unsubscribeFromIBGWelcomeMessageEvents() {
        welcomeMessageIBGDisposable?.dispose()
        welcomeMessageIBGDisposable = null
    }
}
