/*
 * Records automatic UI traces for screens reported by name, keeping at most one remembered screen
 * and storing each trace in the repository keyed by that screen name. Screen changes go through
 * onScreenChanged onto the executor: the first usable name starts a trace, and each later name
 * ends the remembered screen's trace and starts a new one. onActivityPaused ends the remembered
 * screen's trace, and a new session hands its id to the repository. currentScreenName is the state
 * these tasks share, read and written inside executor tasks. Each public entry point wraps its
 * work so failures are reported and logged instead of thrown.
 */
package com.instabug.apm.uitrace.handler

import android.app.Activity
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.handler.session.APMSessionObserver
import com.instabug.apm.handler.session.SessionObserverHandler
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.uitrace.activitycallbacks.APMUiTraceActivityCallbacks
import com.instabug.apm.uitrace.model.UiTraceInitParams
import com.instabug.apm.uitrace.repo.UiTracesRepo
import com.instabug.apm.uitrace.util.getUiTraceEndParams
import com.instabug.apm.uitrace.util.logAutomaticUiTraceSuccessfullyEnded
import com.instabug.apm.uitrace.util.logAutomaticUiTraceSuccessfullyStarted
import com.instabug.apm.util.reportAndLogError
import com.instabug.apm.util.device.APMDeviceStateProvider
import com.instabug.apm.util.view.InstabugViews
import com.instabug.library.model.common.Session
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import java.util.concurrent.Executor

internal class CPAutomaticUiTracesHandlerImpl(
    private val internalTrackingDelegate: InstabugInternalTrackingDelegate,
    private val executor: Executor,
    private val configurationProvider: APMConfigurationProvider,
    private val repo: UiTracesRepo,
    private val logger: Logger,
    private val deviceStateProvider: APMDeviceStateProvider,
) : APMUiTraceActivityCallbacks, APMSessionObserver {

    /**
     * Blank only until the first accepted screen change; after that it is only ever set to a
     * non-blank name, so later changes always take the end-then-start path.
     */
    private var currentScreenName: String = ""
    override fun observeAPMSessions() {
        runCatchingHandler("error while registering cp ui trace handler as SessionObserver") {
            SessionObserverHandler.register(this)
        }
    }

    override fun onActivityPaused(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute {
            // The name is read when the task runs, not when the pause is signalled, and the pause
            // does not clear it, so a later screen change ends the same runtime id again.
            runCatchingHandler("error while handling cp ui trace $currentScreenName at onActivityPaused") {
                // Skipped for a blank name, when UI traces are disabled, or when the paused
                // activity is one of Instabug's own screens.
                currentScreenName.takeIf { getCanHandleUiTrace(it) }
                    ?.takeIf { !InstabugViews.isInstabugActivity(activity) }
                    ?.let {
                        endUiTrace(
                            screenName = it,
                            activity = activity,
                            elapsedTimeMicro = timeMetric.timeStampMicro
                        )
                    }
            }
        }
    }

    override fun onNewSessionStarted(runningSession: Session, lastSession: Session?) {
        executor.execute {
            runCatchingHandler("error while handling cp ui traces on new session start") {
                // The session id reaches the repository only while UI traces are enabled.
                if (configurationProvider.isUiTraceEnabled()) {
                    repo.setSessionIdAndSaveIfPossible(runningSession.id)
                }
            }
        }
    }

    /**
     * Asynchronous wrapper; the order in which changes apply is the order the executor runs its
     * tasks.
     */
    fun onScreenChanged(screenName: String?, timeStampMicro: Long, uiTraceId: Long) {
        executor.execute {
            onScreenChangedSync(screenName, timeStampMicro, uiTraceId)
        }
    }

    fun onScreenChangedSync(screenName: String?, timeStampMicro: Long, uiTraceId: Long) {
        runCatchingHandler("Error while handling cp screen changed while starting ui trace for $screenName") {
            screenName?.takeIf { getCanHandleUiTrace(it) }
                ?.let {
                    // Example: "Home" at 100 starts Home; then "Cart" at 250 ends Home at 250 and
                    // starts Cart at 250, leaving "Cart" remembered. A null or blank name, or
                    // disabled traces, changes nothing.
                    if (currentScreenName.isBlank()) {
                        startUiTraceIfPossible(it, timeStampMicro, uiTraceId)
                    } else {
                        handleScreenChanged(it, timeStampMicro, uiTraceId)
                    }
                    // Set even when no trace was started because the current activity was null or
                    // belonged to Instabug.
                    currentScreenName = it
                }
        }
    }

    override fun stopObservingAPMSessions() {
        runCatchingHandler("error while unregistering cp ui trace handler as SessionObserver") {
            SessionObserverHandler.unregister(this)
        }
    }

    // Runs the block and reports any failure with the given message
    private inline fun runCatchingHandler(errorMessage: String, block: () -> Unit) {
        // runCatching catches any Throwable from the block, so callers on the executor never see
        // an exception.
        runCatching(block).onFailure { logger.reportAndLogError(errorMessage, it) }
    }

    private fun endUiTraceIfPossible(elapsedTime: Long) {
        // The end parameters are read from an activity's device state, so without a current
        // activity nothing is ended and only a debug line is logged.
        internalTrackingDelegate.currentActivity
            .also { if (it == null) logger.d("Can not stop tracing the current screen because Activity is null") }
            ?.takeIf { !InstabugViews.isInstabugActivity(it) }
            ?.let {
                endUiTrace(
                    screenName = currentScreenName,
                    activity = it,
                    elapsedTimeMicro = elapsedTime
                )
            }
    }

    private fun endUiTrace(screenName: String, activity: Activity, elapsedTimeMicro: Long) {
        // The screen name is the runtime trace id, so it must match the name passed to repo.start;
        // success is logged only when end returns a non-null model.
        repo.end(
            runtimeTraceId = screenName,
            params = activity.getUiTraceEndParams(deviceStateProvider, elapsedTimeMicro)
        )?.apply {
            logger.logAutomaticUiTraceSuccessfullyEnded(
                screenName = screenName,
                cacheModel = this
            )
        }
    }

    private fun getCanHandleUiTrace(screenName: String): Boolean {
        return screenName.isNotBlank() && configurationProvider.isUiTraceEnabled()
    }

    private fun getUiTraceInitParams(
        uiTraceId: Long,
        timeStampMicros: Long,
        activity: Activity,
        screenName: String
    ): UiTraceInitParams {
        // Start time and timestamp share one value, and isUserDefined false marks the trace as
        // automatic.
        return UiTraceInitParams(
            traceId = uiTraceId,
            timeStampMicros = timeStampMicros,
            startTimeMicro = timeStampMicros,
            batteryLevel = deviceStateProvider.getBatteryLevel(activity),
            isPowerSaveModeEnabled = deviceStateProvider.isPowerSaveModeEnabled(activity),
            screenOrientation = deviceStateProvider.getScreenOrientation(activity),
            screenTitle = screenName,
            name = screenName,
            isUserDefined = false
        )
    }

    private fun handleScreenChanged(screenName: String, timestampMicro: Long, uiTraceId: Long) {
        // Ending before starting at the same timestamp makes the previous trace stop exactly where
        // the next one begins.
        endUiTraceIfPossible(timestampMicro)
        startUiTraceIfPossible(screenName, timestampMicro, uiTraceId)
    }

    private fun startUiTraceIfPossible(screenName: String, timeStampMicros: Long, uiTraceId: Long) {
        internalTrackingDelegate.currentActivity
            .also { if (it == null) logger.d("Can not trace the current screen because Activity is null") }
            ?.takeIf { !InstabugViews.isInstabugActivity(it) }
            ?.let {
                // The activity supplies battery, power-save and orientation values captured at
                // start time.
                repo.start(
                    runtimeTraceId = screenName,
                    initModel = getUiTraceInitParams(
                        uiTraceId = uiTraceId,
                        timeStampMicros = timeStampMicros,
                        activity = it,
                        screenName = screenName
                    )
                )
                logger.logAutomaticUiTraceSuccessfullyStarted(screenName)
            }
    }
}
