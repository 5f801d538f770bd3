/*
 * Coordinates span caching with per-session counters in the session metadata store and delegates
 * all table work to ComposeSpansCacheHandler.
 */
package com.instabug.apm.compose.compose_spans.handler

import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler
import com.instabug.apm.compose.compose_spans.configuration.ComposeSpansConfigurationProvider
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.logger.internal.Logger

internal class ComposeSpansHandlerImpl(
    private val composeSpansCacheHandler: ComposeSpansCacheHandler,
    private val metaDataCacheHandler: SessionMetaDataCacheHandler,
    private val configurations: ComposeSpansConfigurationProvider,
    private val logger: Logger

) : ComposeSpansHandler {
    /**
     * Saving stops early when the session is null, the feature is disabled, or the insert returns
     * -1. After a successful insert, the total count is increased. Then the session is trimmed to
     * requestLimit, and after that the whole table to storeLimit. Only the per-session trim feeds
     * the dropped count; rows removed by trimAll are not counted. For example, with requestLimit
     * 200, saving a 201st span drops one row and raises the dropped count by 1.
     */
    override fun save(model: ComposeSpansCacheModel, sessionId: String?) {
        if (sessionId == null) {
            logger.e("No sessions found, skipping saving compose spans")
            return
        }
        if (!configurations.enabled) return
        val insertedRow = composeSpansCacheHandler.insert(model, sessionId)
        if (insertedRow == -1L) return
        // Only increase count when save operation is successful
        metaDataCacheHandler.addToComposeSpansTotalCount(sessionId, 1)

        val droppedCount = composeSpansCacheHandler.trim(sessionId, configurations.requestLimit)

        // We trim all sessions as well to ensure upper limit is not reached
        composeSpansCacheHandler.trimAll(configurations.storeLimit)


        if (droppedCount <= 0) return
        metaDataCacheHandler.addToComposeSpansDroppedCount(sessionId, droppedCount)
        logger.d("Composable spans dropped count: $droppedCount")
    }

    /**
     * The metadata counters are reset together with the rows they count.
     */
    override fun clearAll() {
        composeSpansCacheHandler.clearAll()
        metaDataCacheHandler.resetComposeSpansCounts()
    }

    override fun clearScreenLoadingSegmentationData() {
        composeSpansCacheHandler.clearScreenLoadingSegmentationData()
    }

    override fun getForSession(sessionId: String): List<ComposeSpansCacheModel> {
        return composeSpansCacheHandler.retrieve(sessionId) ?: emptyList()
    }
}
