/*
 * Contract for stateful event checks: process accepts or rejects each event, and finished and
 * getPendingEvent report the outcome.
 */
package com.instabug.apm.webview.webview_trace.flow

import com.instabug.apm.webview.webview_trace.model.event.WebViewEvent

internal interface WebViewEventFlow {
    fun process(event: WebViewEvent): Boolean
    fun finished(): Boolean
    fun getPendingEvent(): WebViewEvent?
}
