/*
 * Tallies the analytics events it receives, keyed by the event class's simple name. For example,
 * two ErrorCodeEvent posts give {"ErrorCodeEvent": 2}. getCounts returns a copy.
 */
package com.instabug.library.screenshot.analytics

import com.instabug.library.core.eventbus.eventpublisher.IBGEventSubscriber

/** Counts the screenshot analytics events it hears, by event kind. */
class CommonAnalyticsCollector : IBGEventSubscriber<AnalyticsEvent> {
    private val counts = mutableMapOf<String, Int>()

    @Synchronized
    override fun onNewEvent(event: AnalyticsEvent) {
        val name = event.javaClass.simpleName
        counts[name] = (counts[name] ?: 0) + 1
    }

    @Synchronized
    fun getCounts(): Map<String, Int> = counts.toMap()
}
