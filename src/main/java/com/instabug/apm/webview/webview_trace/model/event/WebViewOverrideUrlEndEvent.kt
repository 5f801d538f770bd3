package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

internal class WebViewOverrideUrlEndEvent : WebViewEvent {

    private val isUserTriggered: Boolean // indicates if the user called "shouldOverride", in which case it terminates the trace.
    val isForceOverride: Boolean // indicates if the agent skipped the Overriding of the url and let users override it

    constructor(
        isUserTriggered: Boolean,
        isForceOverride: Boolean,
        timeCapture: EventTimeMetricCapture,
        copyCount: Int = 0
    ) : super(
        id = 5,
        timeCapture = timeCapture,
        isTermination = false,
        copyCount = copyCount
    ) {
        this.isUserTriggered = isUserTriggered
        this.isForceOverride = isForceOverride
    }

    constructor(from: WebViewOverrideUrlEndEvent, isTerminationOverride: Boolean?) : super(from, isTerminationOverride) {
        isUserTriggered = from.isUserTriggered
        isForceOverride = from.isForceOverride
    }

    override fun shouldTerminateCurrentTrace(): Boolean = super.shouldTerminateCurrentTrace() || isUserTriggered

    override fun copy(isTerminationOverride: Boolean?): WebViewOverrideUrlEndEvent = WebViewOverrideUrlEndEvent(this, isTerminationOverride)

}
