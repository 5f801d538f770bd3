/*
 * Treats a list of event flows as one flow: each event goes to the flows in list order, the group
 * counts as finished as soon as any member is finished, and its pending event comes from the first
 * member, in list order, that holds one. With an empty list, process returns true and finished
 * returns false.
 */
package com.instabug.apm.webview.webview_trace.flow

import com.instabug.apm.webview.webview_trace.model.event.WebViewEvent

internal class WebViewCompositeFlow(
    private var flows: List<WebViewEventFlow>
) : WebViewEventFlow {

    override fun process(event: WebViewEvent): Boolean {
        val flowsSize = flows.size
        // stops at the first flow that rejects the event
        var hasNoError = true
        for (i in 0 until flowsSize) {
            val flow = flows[i]
            hasNoError = flow.process(event)
            if (!hasNoError) {
                break
            }
        }
        return hasNoError
    }

    override fun finished(): Boolean {
        for (flow in flows) {
            if (flow.finished()) {
                return true
            }
        }
        return false
    }

    override fun getPendingEvent(): WebViewEvent? {
        return flows.firstOrNull {
            it.getPendingEvent() != null
        }?.getPendingEvent()
    }
}
