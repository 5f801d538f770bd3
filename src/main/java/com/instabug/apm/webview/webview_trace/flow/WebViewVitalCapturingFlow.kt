/*
 * Watches event ids for a page start followed by a page finish but never rejects an event. process
 * always returns true and getPendingEvent always returns null, so inside a composite it never
 * stops the chain or supplies the pending event.
 */
package com.instabug.apm.webview.webview_trace.flow

import com.instabug.apm.webview.webview_trace.model.event.WebViewEvent

/**
 * Flow that finishes once a page finished event follows a page started event.
 * Any other event received while the page has not started resets the capture.
 */
internal class WebViewVitalCapturingFlow : WebViewEventFlow {

    companion object {
        private const val VITAL_AFFECTED_FLAG_MIDDLE: Byte = 0
        private const val VITAL_AFFECTED_FLAG_START: Byte = 1
        private const val VITAL_AFFECTED_FLAG_NOT_AFFECTED: Byte = 2
    }

    private var state: Byte = VITAL_AFFECTED_FLAG_MIDDLE

    override fun process(event: WebViewEvent): Boolean {
        when (event.id) {
            // These ids reset the capture even between a page start and its finish.
            0, 1, 2, 3 -> {
                resetState()
            }
            6 -> {
                processPageStartedEvent()
            }
            7 -> {
                processPageFinishedEvent()
            }
            else -> {
                processOtherEvent()
            }
        }
        return true
    }

    private fun processPageStartedEvent() {
        state = VITAL_AFFECTED_FLAG_START
    }

    private fun processPageFinishedEvent() {
        // A finish without a preceding start leaves the state unchanged. For example, ids 6 then 7
        // finish the flow, but id 7 alone does not.
        when (state) {
            VITAL_AFFECTED_FLAG_START -> {
                state = VITAL_AFFECTED_FLAG_NOT_AFFECTED
            }
            VITAL_AFFECTED_FLAG_MIDDLE -> {
                // do nothing.
            }
        }
    }

    private fun processOtherEvent() {
        // This also clears a finished state, so finished turns false again.
        if (state != VITAL_AFFECTED_FLAG_START) {
            resetState()
        }
    }

    private fun resetState() {
        state = VITAL_AFFECTED_FLAG_MIDDLE
    }

    override fun finished(): Boolean {
        return state == VITAL_AFFECTED_FLAG_NOT_AFFECTED
    }

    override fun getPendingEvent(): WebViewEvent? {
        return null
    }
}
