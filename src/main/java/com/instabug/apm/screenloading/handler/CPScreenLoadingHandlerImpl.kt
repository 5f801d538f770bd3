package com.instabug.apm.screenloading.handler

import com.instabug.apm.cache.handler.uitrace.UiLoadingMetricCacheHandler
import com.instabug.apm.cache.model.UiLoadingModel
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.uitrace.activitycallbacks.APMUiTraceActivityCallbacks
import com.instabug.apm.util.reportAndLogError
import java.util.concurrent.Executor

/**
 * Screen loading reported by a cross-platform layer: one screen at a time, stored with its UI
 * trace when the next screen is reported, when the next screen's trace starts or when the activity
 * is paused. endScreenLoading moves the end of the current screen's loading to the given time.
 */
internal class CPScreenLoadingHandlerImpl(
    private val executor: Executor,
    private val cacheHandler: UiLoadingMetricCacheHandler,
    private val logger: Logger,
) : APMUiTraceActivityCallbacks {

    private var currentUiTraceId: Long? = null
    private var currentModel: UiLoadingModel? = null

    fun reportScreenLoading(startTimeStampMicro: Long?, durationMicro: Long?, uiTraceId: Long?) = run("report") {
        if (startTimeStampMicro == null || durationMicro == null || uiTraceId == null) return@run
        cacheSynchronous()
        currentUiTraceId = uiTraceId
        currentModel = UiLoadingModel().also {
            it.startTimeStampMicro = startTimeStampMicro
            it.durationInMicro = durationMicro
        }
    }

    /** The manager calls it on the executor already, so it runs in order with the calls before it. */
    fun endScreenLoading(timeStampMicro: Long, uiTraceId: Long) {
        val model = currentModel?.takeIf { currentUiTraceId == uiTraceId }
        if (model == null || timeStampMicro <= model.startTimeStampMicro) {
            logger.logSDKWarning("endScreenLoading wasn\u2019t called as the call was made after the screen had already disappeared.")
        } else {
            model.durationInMicro = timeStampMicro - model.startTimeStampMicro
        }
    }

    fun cacheCurrentTrace() = run("cache") { cacheSynchronous() }

    /** Leaving the app's activity ends the current screen's trace, so its loading is stored. */
    override fun onActivityPaused(activity: android.app.Activity, timeMetric: com.instabug.apm.model.EventTimeMetricCapture) = cacheCurrentTrace()

    fun cacheSynchronous() {
        val model = currentModel
        val uiTraceId = currentUiTraceId
        currentModel = null
        currentUiTraceId = null
        if (model != null && uiTraceId != null && model.isValid) cacheHandler.insert(model, uiTraceId)
    }

    private inline fun run(action: String, crossinline block: () -> Unit) = executor.execute {
        runCatching { block() }.reportAndLogError(logger, "Error while handling cross-platform screen loading: $action")
    }
}
