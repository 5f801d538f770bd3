/*
 * Carries whether the web view is full screen. It is not time based, so it leaves the trace's
 * event order alone, and it never ends a trace unless a copy overrides that.
 */
package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

internal class WebViewSizeReadyEvent : WebViewEvent {

    val isFullScreen: Boolean

    /**
     * timeCapture defaults to a new EventTimeMetricCapture built when the event is made.
     */
    constructor(
        isFullScreen: Boolean,
        timeCapture: EventTimeMetricCapture = EventTimeMetricCapture(),
        copyCount: Int = 0
    ) : super(
        id = 11,
        timeCapture = timeCapture,
        copyCount = copyCount,
        isTimeBased = false
    ) {
        this.isFullScreen = isFullScreen
    }

    constructor(from: WebViewSizeReadyEvent, isTerminationOverride: Boolean?) : super(from, isTerminationOverride) {
        isFullScreen = from.isFullScreen
    }

    override fun copy(isTerminationOverride: Boolean?): WebViewSizeReadyEvent = WebViewSizeReadyEvent(this, isTerminationOverride)

}
