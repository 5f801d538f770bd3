/*
 * Checks how fragment spans saved without a session are attached to a new one. Only spans saved
 * under the current launch id move, and the per-request limit drops the oldest of them. The
 * handler is assembled by hand from the spans cache, the events cache, the metadata store and a
 * configuration with fragment spans on and a limit of 2. The mutable launchId feeds the span id
 * provider, so spans can be saved under two launches.
 */
package com.instabug.apm.cache

import com.instabug.apm.cache.handler.fragments.FragmentSpansCacheHandlerImpl
import com.instabug.apm.cache.handler.fragments.FragmentSpansEventsCacheHandlerImpl
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandlerImpl
import com.instabug.apm.configuration.APMConfigurationProviderImpl
import com.instabug.apm.fragment.model.FragmentSpans
import com.instabug.apm.fragment.model.FragmentSpansEvent
import com.instabug.apm.handler.fragment.FragmentSpansHandlerImpl
import com.instabug.apm.logger.internal.Logger
import com.instabug.library.SpanIDProvider
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.test.SdkTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FragmentSpansStorageTest {

    @After
    fun stop() = SdkTestSupport.stop()

    @Test
    fun spansWithoutSessionMoveToTheNewSessionOfTheirLaunchAndTheRequestLimitDropsTheOldest() {
        SdkTestSupport.startSdk()
        DatabaseManager.init(SdkTestSupport.application())
        val configuration = APMConfigurationProviderImpl({ it }, null).apply {
            setAPMFeatureAvailability(true)
            setFragmentSpansFeatureEnabledFlag(true)
            setFragmentSpansLimitPerRequest(2)
        }
        val logger = Logger(configuration)
        var launchId = "earlier-launch"
        val cache = FragmentSpansCacheHandlerImpl(logger, DatabaseManager.getInstance(), object : SpanIDProvider {
            // Read on each call, so changing launchId changes the id that later saves are stored
            // under.
            override val spanId get() = launchId
        })
        val metaData = SessionMetaDataCacheHandlerImpl()
        val handler = FragmentSpansHandlerImpl(cache, FragmentSpansEventsCacheHandlerImpl(), metaData, configuration, logger)

        // Saved under the earlier launch, so it is left out when the new session claims this
        // launch's spans.
        handler.saveFragment(FragmentSpans("Stale"))
        launchId = "this-launch"
        listOf("A", "B", "C").forEach { name ->
            handler.saveFragment(FragmentSpans(name, events = mutableListOf(FragmentSpansEvent("onCreate", 10, 5))))
        }
        val sessionId = SdkTestSupport.storeApmSession(logger).id
        // Moves A, B and C into the session; with a limit of two, A, the oldest, is dropped,
        // leaving B and C with their events.
        handler.onNewSession(sessionId)

        val kept = handler.getFragmentsForSession(sessionId)
        assertEquals(listOf("B", "C"), kept.map { it.name })
        assertEquals(listOf("onCreate"), kept.first().events.map { it.name })
        val counts = metaData.getSessionMetaData(sessionId)!!
        // The total counts the three spans of this launch but not Stale; the dropped count is the
        // one span over the limit.
        assertEquals(3, counts.fragmentSpansTotalCount)
        assertEquals(1, counts.fragmentSpansDroppedCount)
    }
}
