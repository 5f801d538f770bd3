/*
 * Wraps a publisher so that a subscriber sees an event only when its key differs from the key of
 * that subscriber's previous event.
 */
package com.instabug.library.core.eventbus.instabugeventbus.operators

import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable
import com.instabug.library.core.eventbus.eventpublisher.IBGEventPublisher
import com.instabug.library.core.eventbus.eventpublisher.IBGEventSubscriber

/** Passes an event on only when its key differs from the key of the event before it. */
fun <T, K> IBGEventPublisher<T>.distinctBy(keySelector: (T?) -> K): IBGEventPublisher<T> =
    object : IBGEventPublisher<T> {
        override fun subscribe(subscriber: IBGEventSubscriber<T>): IBGDisposable {
            // Each subscribe call gets its own last key, so one subscriber's events never filter
            // another's.
            var hasLast = false
            var lastKey: K? = null
            val lock = Any()
            return this@distinctBy.subscribe { event ->
                val key = keySelector(event)
                // The lock makes the compare and the update one step across posting threads. Keys
                // A, A, B, A deliver the first, third and fourth events.
                val changed = synchronized(lock) {
                    (!hasLast || key != lastKey).also { hasLast = true; lastKey = key }
                }
                if (changed) subscriber.onNewEvent(event)
            }
        }
    }
