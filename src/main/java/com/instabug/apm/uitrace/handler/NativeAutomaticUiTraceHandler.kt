/*
 * Turns activity lifecycle callbacks into automatic UI trace operations on a repository:
 * pre-create and create register a trace, resume starts it and pause ends it. Each lifecycle
 * callback hands its work to the executor, so the calling thread returns at once. Inside that
 * work, any exception is caught and reported instead of escaping. Every repo call is keyed by a
 * string built from the activity's screen name and instance hash, so the calls made for one
 * activity instance all reach the same trace. The handler can also register as a session observer,
 * and a new session passes its id to the repo.
 */
package com.instabug.apm.uitrace.handler

import android.app.Activity
import android.os.Bundle
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.handler.session.APMSessionObserver
import com.instabug.apm.handler.session.SessionObserverHandler
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.uitrace.activitycallbacks.APMUiTraceActivityCallbacks
import com.instabug.apm.uitrace.model.UiTraceInitParams
import com.instabug.apm.uitrace.repo.UiTracesRepo
import com.instabug.apm.uitrace.util.getScreenName
import com.instabug.apm.uitrace.util.getUiTraceEndParams
import com.instabug.apm.uitrace.util.logAutomaticUiTraceSuccessfullyEnded
import com.instabug.apm.uitrace.util.logAutomaticUiTraceSuccessfullyStarted
import com.instabug.apm.util.reportAndLogError
import com.instabug.apm.util.device.APMDeviceStateProvider
import com.instabug.apm.util.view.InstabugViews
import com.instabug.library.model.common.Session
import java.util.concurrent.Executor

internal class NativeAutomaticUiTraceHandler(
    private val executor: Executor,
    private val repo: UiTracesRepo,
    private val configurationProvider: APMConfigurationProvider,
    private val logger: Logger,
    private val deviceStateProvider: APMDeviceStateProvider
) : APMUiTraceActivityCallbacks, APMSessionObserver {

    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture,
        uiTraceId: Long
    ) {
        // The error message is built inside the executor task, so getScreenName runs on the
        // executor thread, not the caller's.
        executor.execute {
            val errorMessage = "error while handling ui trace for ${activity.getScreenName()} at onActivityCreated"
            runCatching {
                if (isValidToHandleUiTrace(activity)) {
                    // This asks the repo for the initial trace under the activity's key, whereas
                    // onActivityPreCreated calls create.
                    repo.getOrCreateInitialUiTrace(activity.getRuntimeTraceId(), uiTraceId)
                }
            }.reportAndLogError(logger, errorMessage)
        }
    }

    override fun onActivityPreCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture,
        uiTraceId: Long
    ) {
        executor.execute {
            val errorMessage = "error while handling ui trace for ${activity.getScreenName()} at onActivityPreCreated"
            runCatching {
                if (isValidToHandleUiTrace(activity)) {
                    repo.create(activity.getRuntimeTraceId(), uiTraceId)
                }
            }.reportAndLogError(logger, errorMessage)
        }
    }

    override fun onActivityResumed(
        activity: Activity,
        timeMetric: EventTimeMetricCapture,
        uiTraceId: Long
    ) {
        executor.execute {
            val errorMessage = "error while handling ui trace for ${activity.getScreenName()} at onActivityResumed"
            runCatching {
                if (isValidToHandleUiTrace(activity)) {
                    // The start data comes from the timing capture taken at resume and from the
                    // device state read at that moment.
                    repo.start(activity.getRuntimeTraceId(), activity.getUiTraceInitParams(uiTraceId, timeMetric))
                    logger.logAutomaticUiTraceSuccessfullyStarted(activity.getScreenName())
                }
            }.reportAndLogError(logger, errorMessage)
        }
    }

    override fun onActivityPaused(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute {
            val errorMessage = "error while handling ui trace for ${activity.getScreenName()} at onActivityPaused"
            runCatching {
                if (isValidToHandleUiTrace(activity)) {
                    // The end data uses the pause capture's microTime as elapsed time, the same
                    // clock that getUiTraceInitParams uses for startTimeMicro.
                    val cacheModel = repo.end(
                        activity.getRuntimeTraceId(),
                        activity.getUiTraceEndParams(deviceStateProvider, elapsedTimeMicro = timeMetric.microTime)
                    )
                    // repo.end may return null, and in that case nothing is logged as ended.
                    if (cacheModel != null) {
                        logger.logAutomaticUiTraceSuccessfullyEnded(activity.getScreenName(), cacheModel)
                    }
                }
            }.reportAndLogError(logger, errorMessage)
        }
    }

    /**
     * A trace is handled only if both hold: the activity is not one InstabugViews recognises as
     * its own, and UI traces are enabled in configuration.
     */
    private fun isValidToHandleUiTrace(activity: Activity) =
        !InstabugViews.isInstabugActivity(activity) && configurationProvider.isUiTraceEnabled

    private fun Activity.getRuntimeTraceId(): String {
        // For example, screen name "Main" with hashCode 42 gives "Main-42". The hash keeps two
        // live instances of the same screen apart.
        return getScreenName() + "-" + this.hashCode()
    }

    private fun Activity.getUiTraceInitParams(
        uiTraceId: Long,
        timeMetric: EventTimeMetricCapture
    ): UiTraceInitParams {
        // isUserDefined is false because these traces come from lifecycle callbacks. A null
        // activity title becomes an empty screenTitle.
        return UiTraceInitParams(
            traceId = uiTraceId,
            timeStampMicros = timeMetric.timeStampMicro,
            startTimeMicro = timeMetric.microTime,
            batteryLevel = deviceStateProvider.getBatteryLevel(this),
            isPowerSaveModeEnabled = deviceStateProvider.isPowerSaveModeEnabled(this),
            screenOrientation = deviceStateProvider.getScreenOrientation(this),
            name = getScreenName(),
            screenTitle = this.title?.toString().orEmpty(),
            isUserDefined = false
        )
    }

    override fun onNewSessionStarted(runningSession: Session, lastSession: Session?) {
        executor.execute {
            runCatching {
                // Unlike the lifecycle callbacks, this checks only the configuration flag, because
                // there is no activity to filter.
                if (configurationProvider.isUiTraceEnabled) {
                    repo.setSessionIdAndSaveIfPossible(runningSession.id)
                }
            }.reportAndLogError(logger, "error while handling native ui traces on new session start")
        }
    }

    override fun observeAPMSessions() {
        runCatching {
            // Registration runs on the caller's thread, not the executor, and a failure is
            // reported rather than thrown.
            SessionObserverHandler.register(this)
        }.reportAndLogError(logger, "error while registering native ui trace handler as SessionObserver")
    }

    override fun stopObservingAPMSessions() {
        runCatching {
            SessionObserverHandler.unregister(this)
        }.reportAndLogError(logger, "error while unregistering native ui trace handler as SessionObserver")
    }
}
