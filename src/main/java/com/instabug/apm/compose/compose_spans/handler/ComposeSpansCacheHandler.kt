package com.instabug.apm.compose.compose_spans.handler

import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel

/**
 * Compose spans handler that operates on the database
 */
internal interface ComposeSpansCacheHandler {
    /**
     * Clears all compose spans cached in the database
     */
    fun clearAll()

    /**
     * Resets screen loading segmentation data for all spans
     */
    fun clearScreenLoadingSegmentationData()

    /**
     * Caches new compose span cache model
     * @param model compose span data
     * @param sessionId the session id the span is linked with
     * @return id of the inserted row, -1 if failed or an exception occurred
     */
    fun insert(model: ComposeSpansCacheModel, sessionId: String): Long

    /**
     * Get all compose spans linked with a specific session
     * @param sessionId
     * @return compose spans list or null if exception occurred
     */
    fun retrieve(sessionId: String): List<ComposeSpansCacheModel>?

    /**
     * Deletes compose spans linked with a session following a MAX limit (removes the old spans once limit reached)
     * Only deletes in case the limit is exceeded
     * @param sessionId session id to delete spans from
     * @param limit max allowed number of compose spans per session
     * @return number of dropped spans as a result of trimming, 0 if exception occurred
     */
    fun trim(sessionId: String, limit: Int): Int

    /**
     * Deletes compose spans following a MAX limit (removes the old spans once limit reached)
     * Only deletes in case the limit is exceeded
     * @param limit max allowed number of compose spans
     */
    fun trimAll(limit: Int)
}
