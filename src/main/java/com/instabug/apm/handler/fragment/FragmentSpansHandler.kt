package com.instabug.apm.handler.fragment

import com.instabug.apm.cache.model.FragmentSpansCacheModel
import com.instabug.apm.fragment.model.FragmentSpans

/**
 * Handler for managing fragment spans cache operations and count tracking.
 */
internal interface FragmentSpansHandler {
    /**
     * Saves a captured fragment span to the cache and updates session counts.
     *
     * @param fragmentSpans The fragment span metadata to be saved.
     * @return `true` if saved successfully, `false` if rejected.
     */
    fun saveFragment(fragmentSpans: FragmentSpans): Boolean

    /**
     * Retrieves the fragment spans for a specific session.
     *
     * @param sessionId The identifier of the session.
     * @return A list of fragment span cache models associated with the session.
     */
    fun getFragmentsForSession(sessionId: String): List<FragmentSpansCacheModel>

    /**
     * Clears all fragment spans stored in the cache and resets their counts.
     */
    fun clearCache()

    /**
     * Handles the start of a new session by migrating dangling fragment occurrences.
     *
     * @param sessionId The identifier of the new session.
     */
    fun onNewSession(sessionId: String)
}
