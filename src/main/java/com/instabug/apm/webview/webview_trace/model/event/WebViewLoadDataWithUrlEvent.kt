/*
 * Mirrors the load-data event under the fixed id 3. It holds a trace id, ends the current trace by
 * default, and never signals a new trace.
 */
package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

internal class WebViewLoadDataWithUrlEvent : WebViewEvent, WebViewTraceInitiationEvent {

    override val traceId: Long

    override val shouldInitiateNewTrace = false

    constructor(
        traceId: Long,
        timeCapture: EventTimeMetricCapture,
        copyCount: Int = 0
    ) : super(
        id = 3,
        timeCapture = timeCapture,
        isTermination = true,
        copyCount = copyCount
    ) {
        this.traceId = traceId
    }

    /**
     * A copy made with override false no longer ends the trace, and copyCount rises by one, for
     * example from 0 to 1.
     */
    constructor(from: WebViewLoadDataWithUrlEvent, isTerminationOverride: Boolean?) : super(from, isTerminationOverride) {
        traceId = from.traceId
    }

    override fun copy(isTerminationOverride: Boolean?): WebViewLoadDataWithUrlEvent = WebViewLoadDataWithUrlEvent(this, isTerminationOverride)

}
