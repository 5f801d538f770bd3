/*
 * Holds one named vital measurement as a Double under the fixed id 10. Like the size-ready event,
 * it is not time based and does not end a trace unless a copy overrides that.
 */
package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

internal class WebViewVitalEvent : WebViewEvent {

    val name: String
    val value: Double

    constructor(
        name: String,
        value: Double,
        timeCapture: EventTimeMetricCapture = EventTimeMetricCapture(),
        copyCount: Int = 0
    ) : super(
        id = 10,
        timeCapture = timeCapture,
        copyCount = copyCount,
        isTimeBased = false
    ) {
        this.name = name
        this.value = value
    }

    /**
     * Copies keep name and value unchanged and raise copyCount by one.
     */
    constructor(from: WebViewVitalEvent, isTerminationOverride: Boolean?) : super(from, isTerminationOverride) {
        name = from.name
        value = from.value
    }

    override fun copy(isTerminationOverride: Boolean?): WebViewVitalEvent = WebViewVitalEvent(this, isTerminationOverride)

}
