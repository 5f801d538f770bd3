/*
 * Collects the events of one WebView trace into a lazily created WebViewTraceModel, while an event
 * flow decides which events are accepted. The model exists only once an accepted
 * WebViewTraceInitiationEvent arrives. Accepted events before that still pass through the flow but
 * change nothing. A separate vitals flow decides when web vitals listening should start.
 */
package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.webview.webview_trace.flow.WebViewEventFlow
import com.instabug.apm.webview.webview_trace.model.WebViewTraceModel
import com.instabug.apm.webview.webview_trace.model.event.WebViewEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewLoadUrlEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewSizeReadyEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewTraceInitiationEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewVitalEvent

internal class WebViewTraceModelWrapper(
    private val flows: WebViewEventFlow,
    private val vitalsFlow: WebViewEventFlow,
) {

    var traceModel: WebViewTraceModel? = null
        private set

    /**
     * Every call returns the flow's pending event, whether or not this event was accepted, so the
     * caller can forward it.
     */
    fun handleEvent(event: WebViewEvent): WebViewEvent? {
        if (!flows.process(event)) return flows.getPendingEvent()
        if (traceModel == null && event is WebViewTraceInitiationEvent) {
            traceModel =
                WebViewTraceModel(
                    uiTraceId = event.traceId,
                    firstEventTimeCapture = event.timeCapture,
                )
        }
        traceModel?.let { handleEvent(it, event) }
        return flows.getPendingEvent()
    }

    val isSizeResolved: Boolean
        get() = traceModel?.isSizeResolved ?: false

    /**
     * Answers from the vitals flow only, without looking at the trace model.
     */
    fun shouldRegisterWebVitalsListener() = vitalsFlow.finished()

    private fun handle(model: WebViewTraceModel, event: WebViewLoadUrlEvent) {
        // The first url seen is kept, and later loads do not overwrite it.
        if (model.url == null)
            model.url = event.url
    }

    private fun handle(model: WebViewTraceModel, event: WebViewVitalEvent) {
        // The map is copied into a mutable one and written back before the put. A vital reported
        // twice under the same name keeps only the last value.
        val vitals = (model.vitals ?: HashMap()).toMutableMap().also { model.vitals = it }
        vitals[event.name] = event.value
    }

    private fun handle(model: WebViewTraceModel, event: WebViewSizeReadyEvent) {
        // Once the model reports its size as resolved, later size events are ignored.
        if (!model.isSizeResolved)
            model.isFullScreen = event.isFullScreen
    }

    private fun handleEvent(model: WebViewTraceModel, event: WebViewEvent) {
        // Only time-based events move the trace's end time. Type-specific handling then applies to
        // just these three event types.
        if (event.isTimeBased) model.lastEventTimeCapture = event.timeCapture
        when (event) {
            is WebViewLoadUrlEvent -> handle(model, event)
            is WebViewVitalEvent -> handle(model, event)
            is WebViewSizeReadyEvent -> handle(model, event)
        }
    }
}
