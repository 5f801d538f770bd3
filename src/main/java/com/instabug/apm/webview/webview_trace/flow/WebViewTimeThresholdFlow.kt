/*
 * Rejects a time-based event when the duration since the previous time-based event's capture
 * exceeds the configured maximum callback threshold. Events that are not time-based always pass.
 * The first time-based event is only recorded.
 */
package com.instabug.apm.webview.webview_trace.flow

import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurationProvider
import com.instabug.apm.webview.webview_trace.model.event.WebViewEvent

internal class WebViewTimeThresholdFlow(
    private val configurations: WebViewTraceConfigurationProvider
) : WebViewEventFlow {

    private var maxEventThresholdReached = false
    private var lastEvent: WebViewEvent? = null

    override fun process(event: WebViewEvent): Boolean {
        var isCallbackValid = true
        if (event.isTimeBased) {
            lastEvent?.let {
                val timeDifferenceMillis = event.timeCapture.getDurationMillisStartingFrom(it.timeCapture)
                lastEvent = event
                // This is recomputed on every later time-based event, so a short gap clears it.
                // For example, with threshold 1000, a duration of 1500 is rejected and a duration
                // of exactly 1000 passes.
                maxEventThresholdReached = timeDifferenceMillis > configurations.maxCallbackThresholdMs
                isCallbackValid = !maxEventThresholdReached
            } ?: run {
                lastEvent = event
            }
        }

        return isCallbackValid
    }

    override fun finished(): Boolean {
        return maxEventThresholdReached
    }

    override fun getPendingEvent(): WebViewEvent? {
        return lastEvent?.takeIf { finished() }?.copy(isTerminationOverride = true)
    }
}
