/*
 * Links the invocation manager to SDK session events on the core event bus. A started session
 * makes the callback listen, a finished session makes it sleep, and every other event is ignored.
 * The disposable is only ever set, never cleared, so it records that the single subscription
 * already exists.
 */
package com.instabug.bug.invocation

import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable

internal class InvocationManagerSubscribersImpl(private val callback: InvocationManager?) : InvocationManagerSubscribers {

    private var sdkSessionEventsDisposable: IBGDisposable? = null

    override fun subscribe() {
        // Repeat calls return here, so one instance never registers a second subscriber.
        if (sdkSessionEventsDisposable != null) return

        subscribeToSdkSession()
    }

    private fun subscribeToSdkSession() {
        sdkSessionEventsDisposable = IBGCoreEventSubscriber.subscribe {
            when (it) {
                is IBGSdkCoreEvent.Session -> {
                    handleSessionEvent(it)
                }

                else -> {
                    // do nothing
                }
            }
        }
    }

    private fun handleSessionEvent(sdkCoreEvent: IBGSdkCoreEvent.Session) {
        if (sdkCoreEvent == IBGSdkCoreEvent.Session.SessionStarted) {
            callback?.listen()
        } else if (sdkCoreEvent == IBGSdkCoreEvent.Session.SessionFinished) {
            callback?.sleep()
        }
    }
}
