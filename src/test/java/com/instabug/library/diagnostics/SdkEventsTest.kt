/*
 * Covers diagnostic SDK event counting. Logged events are counted in SdkEventsCache. They are sent
 * to SdkEventsSync.ENDPOINT once the network-activated event is posted, and leave the cache after
 * the send. The second test checks that subtracting a sent snapshot keeps counts added in the
 * meantime.
 */
package com.instabug.library.diagnostics

import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.diagnostics.sdkEvents.SdkEventsSync
import com.instabug.library.diagnostics.sdkEvents.cache.SdkEventsCache
import com.instabug.library.diagnostics.sdkEvents.models.SdkEvent
import com.instabug.test.SdkTestSupport
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SdkEventsTest {

    @After
    fun tearDown() = SdkTestSupport.stop()

    @Test
    fun countedEventsAreKeptAndSentWhenTheNetworkIsThere() {
        val backend = SdkTestSupport.startSdk()
        IBGDiagnostics.logEvent("proactive_bugs_sent")
        // Two logEvent calls on one key count to 2, and logEventImmediately logs a count of 3 at
        // once.
        IBGDiagnostics.logEvent("proactive_bugs_sent")
        IBGDiagnostics.logEventImmediately("test_captured", 3)
        val expected = setOf(SdkEvent("proactive_bugs_sent", 2), SdkEvent("test_captured", 3))
        assertTrue(SdkTestSupport.awaitCondition { SdkEventsCache.retrieve().toSet().containsAll(expected) })

        // Posting this event starts the sync.
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.NetworkActivated)
        val body = JSONObject(backend.awaitRequest("POST", SdkEventsSync.ENDPOINT, 5000)!!.body)
        assertTrue(body.getJSONArray("sdk_events").toString().contains("test_captured"))
        assertTrue(SdkTestSupport.awaitCondition { SdkEventsCache.retrieve().isEmpty() })
    }

    @Test
    fun eventsCountedWhileSendingStayForTheNextSend() {
        SdkTestSupport.startSdk()
        IBGDiagnostics.logEventImmediately("test_event", 3)
        assertTrue(SdkTestSupport.awaitCondition { SdkEvent("test_event", 3) in SdkEventsCache.retrieve() })
        // Snapshot of what a send would carry: test_event with 3.
        val sent = SdkEventsCache.retrieve().filter { it.key == "test_event" }
        SdkEventsCache.increment("test_event", 2)
        // Subtracting the snapshot's 3 from 3 plus 2 leaves 2, so counts made during a send stay
        // for the next one.
        SdkEventsCache.subtract(sent)
        assertEquals(listOf(SdkEvent("test_event", 2)), SdkEventsCache.retrieve().filter { it.key == "test_event" })
    }
}
