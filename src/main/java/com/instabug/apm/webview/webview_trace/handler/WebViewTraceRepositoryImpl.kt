package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.di.Provider
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurationProvider
import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel
import com.instabug.apm.webview.webview_trace.model.WebViewTraceModel
import com.instabug.apm.webview.webview_trace.model.event.WebViewEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewTraceInitiationEvent
import com.instabug.library.map.Mapper

/**
 * This class is responsible for handling all events that are related to WebViewTrace, and passing
 * terminated traces to [WebViewTraceHandler] to be persisted
 */
internal class WebViewTraceRepositoryImpl(
    private val configurations: WebViewTraceConfigurationProvider,
    private val handler: WebViewTraceHandler,
    private val modelWrapperProvider: Provider<WebViewTraceModelWrapper?>,
    private val mapper: Mapper<WebViewTraceModel, WebViewCacheModel?>,
    private val traces: MutableMap<Long, WebViewTraceModelWrapper>
) : WebViewTraceRepository {

    // region Trace Event Handling
    override fun handleEvent(webViewTraceId: Long, event: WebViewEvent) {
        if (!enabled() || event.copyCount >= MAX_COPY_COUNT) {
            return
        }
        checkAndHandleTerminationEvent(event, webViewTraceId)
        checkAndHandleCreationEvent(event, webViewTraceId)
        handleTraceEvent(traces, webViewTraceId, event)
    }

    override fun onUiTraceEnded(traceId: Long) {
        if (!enabled()) {
            return
        }

        traces.entries.filter { it.value.traceModel?.uiTraceId == traceId }
            .map { it.key }
            .forEach { terminateTrace(traces, it) }
    }

    /**
     * Given a [WebViewEvent] this method looks for which [WebViewTraceModelWrapper] to route this
     * event to
     */
    private fun handleTraceEvent(
        traceMap: MutableMap<Long, WebViewTraceModelWrapper>,
        webViewTraceId: Long,
        event: WebViewEvent
    ) {
        traceMap[webViewTraceId]
            ?.handleEvent(event)
            ?.let { handleEvent(webViewTraceId, it) }
    }

    /**
     * Creates a separate trace and adds it to the in memory [traces] dict
     */
    private fun createTrace(
        traceMap: MutableMap<Long, WebViewTraceModelWrapper>,
        webViewTraceId: Long
    ) {
        if (!traceMap.contains(webViewTraceId)) {
            modelWrapperProvider()?.let {
                traceMap.put(webViewTraceId, it)
            }
        }
    }

    /**
     * Terminates the trace and removes the [WebViewTraceModelWrapper] object from the in memory
     * dict, saving the trace first if it is valid and its size is supported
     */
    private fun terminateTrace(
        traceMap: MutableMap<Long, WebViewTraceModelWrapper>,
        webViewTraceId: Long
    ) {
        traceMap[webViewTraceId]
            ?.traceModel
            ?.takeIf { it.isValid }
            ?.takeIf { webViewSizeIsSupported(it) }
            ?.let { mapTraceModeToCacheModelAndUITraceIdPair(it) }
            ?.let { save(it) }

        traceMap.remove(webViewTraceId)
    }

    /**
     * Returns true if either partialViewEnabled or webViewTraceModel is full screen
     */
    private fun webViewSizeIsSupported(webViewTraceModel: WebViewTraceModel): Boolean {
        return configurations.partialViewEnabled || webViewTraceModel.isFullScreen == true
    }
    // endregion

    // region Interaction with Disk
    /**
     * Maps WebViewTraceModel to WebViewCacheModel and pairs it with the trace's UI trace id
     */
    private fun mapTraceModeToCacheModelAndUITraceIdPair(webViewTraceModel: WebViewTraceModel)
            : Pair<WebViewCacheModel, Long>? {
        return mapper.map(webViewTraceModel)?.let { traceCacheModel ->
            Pair(traceCacheModel, webViewTraceModel.uiTraceId)
        }
    }

    private fun save(modelPair: Pair<WebViewCacheModel, Long>) {
        handler.save(modelPair.first, modelPair.second)
    }
    // endregion

    // region Event Type handling
    /**
     * Check the current event type, and terminate the current trace if needed
     */
    private fun checkAndHandleTerminationEvent(event: WebViewEvent, webViewTraceId: Long) {
        if (event.shouldTerminateCurrentTrace()) {
            terminateTrace(traces, webViewTraceId)
        }
    }

    private fun checkAndHandleCreationEvent(event: WebViewEvent, webViewTraceId: Long) {
        if (event is WebViewTraceInitiationEvent && event.shouldInitiateNewTrace) {
            createTrace(traces, webViewTraceId)
        }
    }
    // endregion

    // region Helper methods
    private fun enabled() = configurations.enabled.also { isEnabled ->
        if (!isEnabled) {
            // Drop in-memory traces once the feature is disabled
            traces.clear()
        }
    }

    override fun isWebViewSizeResolved(webViewTraceId: Long): Boolean {
        return traces[webViewTraceId]?.isSizeResolved ?: true
    }

    override fun shouldCollectVitals(webViewTraceId: Long): Boolean {
        return traces[webViewTraceId]?.shouldRegisterWebVitalsListener() ?: false
    }
    // endregion

    companion object {
        private const val MAX_COPY_COUNT = 5
    }
}
