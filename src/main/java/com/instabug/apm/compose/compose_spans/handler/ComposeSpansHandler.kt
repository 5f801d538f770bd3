/*
 * Defines the span-level entry points used above the cache layer. It saves a span under a session,
 * subject to the feature gates, and clears spans or their segmentation data. It also reads a
 * session's spans, flattening failures to an empty list.
 */
package com.instabug.apm.compose.compose_spans.handler

import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel

internal interface ComposeSpansHandler {
    /**
     * Caches compose span object if the feature is enabled.
     * Calls [ComposeSpansCacheHandler] to perform the DB operation
     * @param model compose span data
     * @param sessionId the session id the span is linked with
     * */
    fun save(model: ComposeSpansCacheModel, sessionId: String?)

    /**
     * Clears all compose spans cached in the database
     */
    fun clearAll()

    /**
     * Resets screen loading segmentation data for all spans
     */
    fun clearScreenLoadingSegmentationData()

    /**
     * Get all compose spans linked with a specific session
     * @param sessionId
     * @return compose spans list, empty if none could be retrieved
     */
    fun getForSession(sessionId: String): List<ComposeSpansCacheModel>
}
