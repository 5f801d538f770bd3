/*
 * Turns activity lifecycle callbacks into screen-loading stages on the repository, each keyed by
 * the screen name taken from the activity. Every callback hands its work to the executor. There,
 * the activity is checked before the repository is used, and any exception is reported through the
 * logger instead of being thrown. Pre-create or create opens a loading record with the UI trace
 * id, later callbacks add stages to it, and pause ends it. On build versions below 29, resume also
 * posts an extra stage to the main thread, while endScreenLoading runs directly on the caller's
 * thread.
 */
package com.instabug.apm.screenloading.handler

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.di.Provider
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.screenloading.repo.NativeScreenLoadingRepo
import com.instabug.apm.uitrace.activitycallbacks.APMUiTraceActivityCallbacks
import com.instabug.apm.uitrace.util.getScreenName
import com.instabug.apm.util.reportAndLogError
import com.instabug.apm.util.view.InstabugViews
import com.instabug.library.BuildFieldsProvider
import java.util.concurrent.Executor

internal class NativeScreenLoadingHandlerImpl(
    private val executor: Executor,
    private val mainThreadHandlerProvider: Provider<Handler>,
    private val configurationProvider: APMConfigurationProvider,
    internal val nativeScreenLoadingRepo: NativeScreenLoadingRepo,
    internal val logger: Logger,
) : APMUiTraceActivityCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?, timeMetric: EventTimeMetricCapture, uiTraceId: Long) {
        runIfCanHandleScreenLoading(activity, "onActivityCreated") {
            // Both pre-created and created call startIfNotStarted, so whichever runs first opens
            // the record and the second call leaves it in place.
            nativeScreenLoadingRepo.startIfNotStarted(activity.getScreenName(), uiTraceId)
            nativeScreenLoadingRepo.addStage(activity.getScreenName(), timeMetric, 1)
        }
    }

    override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?, timeMetric: EventTimeMetricCapture) {
        runIfCanHandleScreenLoading(activity, "onActivityPostCreated") {
            nativeScreenLoadingRepo.addStage(activity.getScreenName(), timeMetric, 2)
        }
    }

    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?, timeMetric: EventTimeMetricCapture, uitraceId: Long) {
        runIfCanHandleScreenLoading(activity, "onActivityPreCreated") {
            nativeScreenLoadingRepo.startIfNotStarted(activity.getScreenName(), uitraceId)
            nativeScreenLoadingRepo.addStage(activity.getScreenName(), timeMetric, StageType.ON_CREATE_PRE)
        }
    }

    override fun onActivityPaused(activity: Activity, timeMetric: EventTimeMetricCapture) {
        runIfCanHandleScreenLoading(activity, "onActivityPaused") {
            // Ending is tied to pause rather than to a resume stage, so a screen that is never
            // paused keeps its record open in the repository.
            nativeScreenLoadingRepo.end(activity.getScreenName())
        }
    }

    override fun onActivityPostStarted(activity: Activity, timeMetric: EventTimeMetricCapture) {
        runIfCanHandleScreenLoading(activity, "onActivityPostStarted") {
            nativeScreenLoadingRepo.addStage(activity.getScreenName(), timeMetric, 5)
        }

    }

    override fun onActivityPostResumed(activity: Activity, timeMetric: EventTimeMetricCapture) {
        runIfCanHandleScreenLoading(activity, "onActivityPostResumed") {
            nativeScreenLoadingRepo.addStage(activity.getScreenName(), timeMetric, 8)
        }
    }

    override fun onActivityPreResumed(activity: Activity, timeMetric: EventTimeMetricCapture) {
        runIfCanHandleScreenLoading(activity, "onActivityPreResumed") {
            nativeScreenLoadingRepo.addStage(activity.getScreenName(), timeMetric, StageType.ON_RESUME_PRE)
        }
    }

    override fun onActivityPreStarted(activity: Activity, timeMetric: EventTimeMetricCapture) {
        runIfCanHandleScreenLoading(activity, "onActivityPreStarted") {
            nativeScreenLoadingRepo.addStage(activity.getScreenName(), timeMetric, StageType.ON_START_PRE)

        }
    }

    override fun onActivityResumed(activity: Activity, timeMetric: EventTimeMetricCapture, uiTraceId: Long) {
        // This is called outside runIfCanHandleScreenLoading and before it, so the post is queued
        // on the calling thread no matter what the validity check later decides.
        sendActivityResumedPostRunEvent(activity)

        runIfCanHandleScreenLoading(activity, "onActivityResumed") {
            nativeScreenLoadingRepo.addStage(activity.getScreenName(), timeMetric, StageType.ON_RESUME)
        }
    }

    private fun isNeededToHandleActivityResumedPostRun(): Boolean {
        val buildVersion = BuildFieldsProvider.provideBuildVersion()
        // For example, a reported build version of 28 returns true and 29 returns false, so only
        // the former posts the extra stage.
        return buildVersion < 29
    }

    private fun sendActivityResumedPostRunEvent(activity: Activity) {
        if (!isNeededToHandleActivityResumedPostRun()) {
            return
        }

        // postAtFrontOfQueue makes the runnable run before messages already waiting on the main
        // looper.
        mainThreadHandlerProvider().postAtFrontOfQueue {
            // The time metric is created inside the runnable, so it records when the posted
            // message runs, not when onActivityResumed was called.
            handleActivityResumedPostRun(activity, EventTimeMetricCapture())
        }
    }

    /**
     * This will only be triggered for API < 29
     */
    private fun handleActivityResumedPostRun(activity: Activity, timeMetric: EventTimeMetricCapture) {
        // This is still routed through the executor and the same validity check, so the stage is
        // dropped if the configuration has turned off by then.
        runIfCanHandleScreenLoading(activity, "onActivityResumedPostRun") {
            nativeScreenLoadingRepo.addResumedPostRunStage(activity.getScreenName(), timeMetric)
        }
    }

    override fun onActivityStarted(activity: Activity, timeMetric: EventTimeMetricCapture) {
        runIfCanHandleScreenLoading(activity, "onActivityStarted") {
            nativeScreenLoadingRepo.addStage(activity.getScreenName(), timeMetric, StageType.ON_START)
        }
    }

    // Runs the block on the executor only for valid activities, reporting any failure
    private inline fun runIfCanHandleScreenLoading(
        activity: Activity,
        callback: String,
        crossinline block: () -> Unit,
    ) {
        // The check runs on the executor, so it reads the configuration when the task runs, not
        // when the callback fires; crossinline is needed because block is called inside this
        // lambda.
        executor.execute {
            val message = "error while handling native screen loading callback: $callback"
            runCatching {
                if (activity.isValidToHandleScreenLoading()) {
                    block()
                }
            }.exceptionOrNull()?.let { logger.reportAndLogError(message, it) }
        }
    }

    internal fun Activity.isValidToHandleScreenLoading(): Boolean {
        // Both conditions must hold: activities recognised by InstabugViews are always skipped,
        // and all others are skipped unless auto UI loading metrics are fully enabled.
        return !InstabugViews.isInstabugActivity(this) && configurationProvider.isAutoUiLoadingMetricsFullyEnabled()
    }

    fun <ActivityType : Activity> endScreenLoading(
        activityClass: Class<ActivityType>,
        timeMetric: EventTimeMetricCapture,
    ) {
        // Unlike the lifecycle callbacks, this does not use the executor, so the repository is
        // called on whatever thread invokes endScreenLoading.
        runCatching {
            val shouldBeNull =
                nativeScreenLoadingRepo.setEndScreenLoadingStage(
                    activityClass.getScreenName(),
                    timeMetric
                )

            // A false result from the repository logs the warning, a true result does nothing, and
            // exceptions fall through to the report below.
            shouldBeNull.takeIf { !it }?.let {
                logger.logSDKWarning("endScreenLoading wasn\u2019t called as the call was made after the screen had already disappeared.")
            }
        }.exceptionOrNull()?.let { logger.reportAndLogError("Error while reporting native endScreenLoading", it) }
    }
}
