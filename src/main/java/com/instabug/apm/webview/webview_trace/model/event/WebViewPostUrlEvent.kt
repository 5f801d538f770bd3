/*
 * Records a URL post for a trace id under the fixed id 1. It ends the current trace by default and
 * reports no need for a new trace.
 */
package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

internal class WebViewPostUrlEvent : WebViewEvent, WebViewTraceInitiationEvent {

    override val traceId: Long

    override val shouldInitiateNewTrace = false

    constructor(
        traceId: Long,
        timeCapture: EventTimeMetricCapture,
        copyCount: Int = 0
    ) : super(
        id = 1,
        timeCapture = timeCapture,
        isTermination = true, // Triggers the terminating operations for the trace
        copyCount = copyCount
    ) {
        this.traceId = traceId
    }

    /**
     * Passing false as the override gives a copy that no longer ends the trace, while null keeps
     * true.
     */
    constructor(from: WebViewPostUrlEvent, isTerminationOverride: Boolean?) : super(from, isTerminationOverride) {
        traceId = from.traceId
    }

    override fun copy(isTerminationOverride: Boolean?): WebViewPostUrlEvent = WebViewPostUrlEvent(this, isTerminationOverride)

}
