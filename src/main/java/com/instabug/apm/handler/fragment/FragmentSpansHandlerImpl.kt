/*
 * Gates fragment span persistence behind configuration flags and keeps per-session counts in
 * session metadata in step with the cache. Saving writes the fragment row, then its events under
 * the returned id, then adds to the counts and trims. A new session reuses the same count-and-trim
 * path for migrated dangling fragments. All four public methods lock on this instance, so saves,
 * reads, clears and migrations don't interleave.
 */
package com.instabug.apm.handler.fragment

import com.instabug.apm.cache.handler.fragments.FragmentSpansCacheHandler
import com.instabug.apm.cache.handler.fragments.FragmentSpansEventsCacheHandler
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler
import com.instabug.apm.cache.model.FragmentSpansCacheModel
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.fragment.model.FragmentSpans
import com.instabug.apm.logger.internal.Logger

/**
 * Handler for managing fragment spans cache operations and count tracking.
 */
internal class FragmentSpansHandlerImpl internal constructor(
    private val fragmentSpansCacheHandler: FragmentSpansCacheHandler,
    private val fragmentSpansEventsCacheHandler: FragmentSpansEventsCacheHandler,
    private val sessionMetaDataCacheHandler: SessionMetaDataCacheHandler,
    private val apmConfigurationProvider: APMConfigurationProvider,
    private val apmLogger: Logger
) : FragmentSpansHandler {

    /**
     * Both the fragment spans flag and the APM flag must be on; otherwise saveFragment returns
     * false without touching the cache.
     */
    private fun canSaveFragment(): Boolean =
        apmConfigurationProvider.isFragmentSpansEnabled() && apmConfigurationProvider.isAPMEnabled()

    /**
     * The total grows by addedCount first; e.g. if the per-session trim then reports 2, the
     * dropped count grows by 2.
     */
    private fun updateCountsAndTrim(sessionId: String, addedCount: Int) {
        sessionMetaDataCacheHandler.addToFragmentSpansTotalCount(sessionId, addedCount)

        // A null or zero trim result is ignored, so the dropped count and the log only change when
        // rows were removed.
        fragmentSpansCacheHandler.trimToLimit(
            sessionId = sessionId,
            limit = apmConfigurationProvider.getFragmentSpansLimitPerRequest()
        )?.takeIf { it > 0 }?.let { dropped ->
            sessionMetaDataCacheHandler.addToFragmentSpansDroppedCount(sessionId, dropped)
            apmLogger.d("Fragment spans dropped count: $dropped")
        }

        // This second, session-independent trim applies the overall store limit, and what it
        // removes is not added to the dropped count.
        fragmentSpansCacheHandler.trimToLimit(apmConfigurationProvider.getFragmentSpansStoreLimit())
    }

    /**
     * Returns true only when saving was allowed and the cache returned an id other than -1.
     */
    override fun saveFragment(fragmentSpans: FragmentSpans): Boolean = synchronized(this) {
        fragmentSpansCacheHandler
            .takeIf { canSaveFragment() }
            ?.saveFragment(fragmentSpans)
            ?.takeIf { it != -1L }
            ?.also { fragmentId ->
                fragmentSpansEventsCacheHandler.saveEvents(fragmentSpans.events, fragmentId)
                // A fragment with a null sessionId is stored with its events but leaves counts and
                // limits untouched.
                fragmentSpans.sessionId?.let { sessionId -> updateCountsAndTrim(sessionId, 1) }
            } != null
    }

    override fun getFragmentsForSession(sessionId: String): List<FragmentSpansCacheModel> = synchronized(this) {
        fragmentSpansCacheHandler.getFragmentsForSession(sessionId)
            .takeIf { it.isNotEmpty() }
            ?.onEach {
                // Each fragment's events list is filled in place from the events cache, looked up
                // by the fragment's id.
                it.events.addAll(fragmentSpansEventsCacheHandler.getEventsForFragment(it.id))
            }
            ?: emptyList()
    }

    override fun clearCache() {
        synchronized(this) {
            fragmentSpansCacheHandler.clearAll()
            // Counts are reset under the same lock as the cache clear, so the two change together.
            sessionMetaDataCacheHandler.resetFragmentSpansCounts()
        }
    }

    override fun onNewSession(sessionId: String) = synchronized(this) {
        // Invalid dangling occurrences are dropped first, so only the rest can be moved into the
        // new session.
        fragmentSpansCacheHandler.dropInvalidDanglingOccurrences()

        fragmentSpansCacheHandler.migrateDanglingOccurrencesIfPossible(sessionId)
            .takeIf { it > 0 }
            ?.also { migratedCount -> updateCountsAndTrim(sessionId, migratedCount) }
        // Gives the synchronized block a Unit result instead of the value of the takeIf chain.
        Unit
    }
}
