/*
 * Tracks screen loading by screen name. start or startIfNotStarted stores a fresh metric handler
 * with its UI trace id in a small map. addStage, addResumedPostRunStage and
 * setEndScreenLoadingStage pass timing events to that handler. end or endAll store the resulting
 * model through the cache handler when the stages validator accepts it. Calls for a screen with no
 * entry do nothing. The map is the only shared state, so start must come before any stage is
 * recorded.
 */
package com.instabug.apm.screenloading.repo

import com.instabug.apm.cache.handler.uitrace.UiLoadingMetricCacheHandler
import com.instabug.apm.cache.model.UiLoadingModel
import com.instabug.apm.handler.uitrace.uiloading.UiLoadingMetricHandler
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.sanitization.Validator
import com.instabug.library.factory.Factory
import com.instabug.library.util.collections.LimitedLinkedHashmap

internal class NativeScreenLoadingRepoImpl(
    private val uiLoadingMetricHandlerFactory: Factory<UiLoadingMetricHandler>,
    private val screenLoadingCacheHandler: UiLoadingMetricCacheHandler,
    private val nativeScreenLoadingStagesValidator: Validator<UiLoadingModel>
) : NativeScreenLoadingRepo {

    private val screenLoadingHandlers: LimitedLinkedHashmap<String, ScreenLoadingWrapper> =
        LimitedLinkedHashmap(5)

    override fun addStage(
        screenName: String,
        timeMetric: EventTimeMetricCapture,
        activityEvent: Int
    ) {
        screenLoadingHandlers[screenName]?.uiLoadingMetricHandler?.addActivityEvent(
            activityEvent,
            timeMetric
        )
    }

    override fun start(screenName: String, uiTraceId: Long) {
        // This replaces any existing wrapper for the same name, so the stages recorded before are
        // dropped without being stored; startIfNotStarted avoids that.
        screenLoadingHandlers[screenName] = ScreenLoadingWrapper(
            uiLoadingMetricHandlerFactory.create(),
            uiTraceId
        )
    }

    override fun clearAll() {
        screenLoadingHandlers.clear()
    }

    override fun end(screenName: String) {
        val wrapper = screenLoadingHandlers[screenName]
        wrapper?.uiLoadingMetricHandler?.let { insertModelIfValid(wrapper) }
        // The entry is removed whether or not the model was valid or stored, so a later end for
        // this name does nothing.
        screenLoadingHandlers.remove(screenName)
    }

    override fun endAll() {
        screenLoadingHandlers.forEach {
            insertModelIfValid(it.value)
        }
        // Unlike clearAll, which only discards entries, this stores each valid model first.
        screenLoadingHandlers.clear()
    }

    override fun addResumedPostRunStage(
        screenName: String,
        timeMetric: EventTimeMetricCapture
    ) {
        // 9 is the app resumed post run activity event
        screenLoadingHandlers[screenName]?.uiLoadingMetricHandler?.takeIf {
            it.hasEventNeverBeenReportedBefore(9)
        }?.addActivityEvent(
            9,
            timeMetric
        )
    }

    override fun startIfNotStarted(screenName: String, uiTraceId: Long) {
        if (screenLoadingHandlers[screenName] == null) {
            start(screenName, uiTraceId)
        }
    }

    override fun setEndScreenLoadingStage(
        screenName: String,
        timeMetric: EventTimeMetricCapture
    ): Boolean {
        // Returning false tells the caller that no start was recorded for this screen.
        screenLoadingHandlers[screenName]?.uiLoadingMetricHandler?.apply {
            onScreenLoadingEnded(timeMetric)
        } ?: return false

        return true
    }

    /**
     * Returns the cache insert result, or null when the handler has no model yet or the validator
     * rejects it.
     */
    private fun insertModelIfValid(wrapper: ScreenLoadingWrapper): Long? {
        return wrapper.uiLoadingMetricHandler.uiLoadingModel?.let {
            if (nativeScreenLoadingStagesValidator.isValid(it)) {
                screenLoadingCacheHandler.insert(it, wrapper.uiTraceId)
            } else {
                null
            }
        }
    }
}
