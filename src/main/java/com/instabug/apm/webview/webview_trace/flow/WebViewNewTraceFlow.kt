/*
 * Runs a state machine over web view events, routed by event id, to catch a load URL event that
 * arrives after the first one or during a URL override. The first load URL event from the start
 * state is accepted. Later ones are rejected and stored as a copy marked as a termination
 * override. The flow finishes only in STATE_OVERRIDE_ENDED_NO_OVERRIDE, and getPendingEvent
 * exposes the stored event only then.
 */
package com.instabug.apm.webview.webview_trace.flow

import com.instabug.apm.webview.webview_trace.model.event.WebViewEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewOverrideUrlEndEvent

/**
 * Flow that tracks URL override and load URL events and finishes once a load URL event
 * completes the sequence, keeping that event as the pending event.
 */
internal class WebViewNewTraceFlow : WebViewEventFlow {

    companion object {
        private const val STATE_START: Byte = 0
        private const val STATE_MIDDLE: Byte = 1
        private const val STATE_OVERRIDE_STARTED: Byte = 2
        private const val STATE_OVERRIDE_ENDED_FORCE_OVERRIDE: Byte = 3
        private const val STATE_OVERRIDE_ENDED_NO_OVERRIDE: Byte = 4
    }

    private var state: Byte = STATE_START
    private var pendingEvent: WebViewEvent? = null

    private fun processLoadUrlEvent(event: WebViewEvent): Boolean {
        var isCallbackValid = false
        when (state) {
            // During an override the load event is stored, but the flow is not finished yet; a
            // following non-forced override end decides it.
            STATE_OVERRIDE_STARTED -> {
                isCallbackValid = false
                state = STATE_OVERRIDE_ENDED_FORCE_OVERRIDE
                pendingEvent = event.copy(isTerminationOverride = true)
            }
            // Only the first load event in the flow's life is accepted here, because resetState
            // moves to STATE_MIDDLE and no path returns to STATE_START.
            STATE_START -> {
                isCallbackValid = true
                resetState()
            }
            else -> {
                isCallbackValid = false
                state = STATE_OVERRIDE_ENDED_NO_OVERRIDE
                pendingEvent = event.copy(isTerminationOverride = true)
            }
        }

        return isCallbackValid
    }

    private fun processUrlOverrideStarted(): Boolean {
        state = STATE_OVERRIDE_STARTED
        pendingEvent = null
        return true
    }

    private fun processOverrideEnded(event: WebViewEvent): Boolean {
        var isCallbackValid = false
        // Example: ids 4, 0, 5 with a non-forced end event give true, false, false, and the flow
        // finishes holding the load event.
        if (state == STATE_OVERRIDE_ENDED_FORCE_OVERRIDE && event.isNotForceOverride()) {
            isCallbackValid = false
            state = STATE_OVERRIDE_ENDED_NO_OVERRIDE
        } else {
            isCallbackValid = true
            resetState()
        }
        return isCallbackValid
    }

    private fun processOtherEvent(): Boolean {
        // Other events keep an open override, but they clear any other state, including a finished
        // one.
        when (state) {
            STATE_OVERRIDE_STARTED, STATE_OVERRIDE_ENDED_FORCE_OVERRIDE -> {
                // do nothing
            }
            else -> {
                resetState()
            }
        }
        return true
    }

    override fun process(event: WebViewEvent): Boolean {
        return when (event.id) {
            0 -> processLoadUrlEvent(event)
            4 -> processUrlOverrideStarted()
            5 -> processOverrideEnded(event)
            else -> processOtherEvent()
        }
    }

    private fun resetState() {
        this.state = STATE_MIDDLE
        this.pendingEvent = null
    }

    override fun finished(): Boolean {
        return state == STATE_OVERRIDE_ENDED_NO_OVERRIDE
    }

    private fun WebViewEvent.isNotForceOverride(): Boolean {
        return this is WebViewOverrideUrlEndEvent && !isForceOverride
    }

    override fun getPendingEvent(): WebViewEvent? {
        return pendingEvent.takeIf { finished() }
    }
}
