/*
 * Records a URL load for a trace. Unlike the post, load-data and load-data-with-URL events, its
 * shouldInitiateNewTrace is true and it does not end the trace by default.
 */
package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

internal class WebViewLoadUrlEvent : WebViewEvent, WebViewTraceInitiationEvent {

    override val traceId: Long

    /**
     * This may be null. It is stored as given and copied unchanged.
     */
    val url: String?

    override val shouldInitiateNewTrace = true

    /**
     * isTermination defaults to false, so this event only ends a trace if the caller passes true
     * or a copy overrides the flag.
     */
    constructor(
        traceId: Long,
        url: String?,
        timeCapture: EventTimeMetricCapture,
        isTermination: Boolean = false,
        copyCount: Int = 0
    ) : super(
        id = 0,
        timeCapture = timeCapture,
        isTermination = isTermination,
        copyCount = copyCount
    ) {
        this.traceId = traceId
        this.url = url
    }

    constructor(from: WebViewLoadUrlEvent, isTerminationOverride: Boolean?) : super(from, isTerminationOverride) {
        traceId = from.traceId
        url = from.url
    }

    override fun copy(isTerminationOverride: Boolean?): WebViewLoadUrlEvent = WebViewLoadUrlEvent(this, isTerminationOverride)

}
