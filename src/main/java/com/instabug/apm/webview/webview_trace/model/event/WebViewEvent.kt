package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

internal open class WebViewEvent(
    val id: Int,
    val timeCapture: EventTimeMetricCapture,
    private val isTermination: Boolean = false,
    val isTimeBased: Boolean = true, // Used for inserting events in order within the webview trace. Non time based events don't have an impact in order
    val copyCount: Int = 0
) {

    // Copies another event, optionally overriding its termination flag
    constructor(from: WebViewEvent, isTerminationOverride: Boolean?) : this(
        id = from.id,
        timeCapture = from.timeCapture,
        isTermination = isTerminationOverride ?: from.isTermination,
        isTimeBased = from.isTimeBased,
        copyCount = from.copyCount + 1
    )

    open fun shouldTerminateCurrentTrace() = isTermination

    open fun copy(isTerminationOverride: Boolean?): WebViewEvent = WebViewEvent(this, isTerminationOverride)

}
