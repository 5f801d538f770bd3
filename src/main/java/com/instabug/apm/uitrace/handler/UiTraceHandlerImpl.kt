/*
 * Persists UI trace cache models and keeps per-session UI trace counts. Bit flags stored on each
 * model record whether it was inserted and whether it was counted, so repeated calls neither
 * insert nor count it twice. Ending a model first inserts or updates it. It then increments the
 * session total once, trims the session's traces and the whole store, records how many were
 * dropped, and clears earlier unended traces.
 */
package com.instabug.apm.uitrace.handler

import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler
import com.instabug.apm.cache.handler.uitrace.UiTraceCacheHandler
import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.logger.internal.Logger

internal class UiTraceHandlerImpl(
    private val cacheHandler: UiTraceCacheHandler,
    private val metaDataCacheHandler: SessionMetaDataCacheHandler,
    private val configurationProvider: APMConfigurationProvider,
    private val logger: Logger
) : UiTraceHandler {

    override fun saveIfPossible(uiTraceCacheModel: UiTraceCacheModel) {
        val uiTrace = uiTraceCacheModel
        // Without a session id nothing is stored. The model stays uninserted, so a later call can
        // still insert it.
        if (uiTraceCacheModel.sessionId == null) return
        if (uiTrace.inserted) return

        val id = cacheHandler.insert(uiTrace)
        // -1 signals a failed insert. The inserted bit is left unset so a later call can retry.
        if (id != -1L) {
            uiTrace.updateCacheState(MODEL_STATE_INSERTED)
        }
    }

    override fun end(cacheModel: UiTraceCacheModel) {

        // If nothing was written, the method returns early and no counting or trimming happens.
        if (!cacheModel.insertOrUpdate())
            return logger.logSDKProtected("Session meta data was not updated. Failed to update UITrace")
        updateCountsAndTrim(cacheModel)
    }

    /**
     * returns true when the uiTrace has been inserted or updated to database, false otherwise
     */
    private fun UiTraceCacheModel.insertOrUpdate(): Boolean {
        if (!inserted) {
            saveIfPossible(this)
            return inserted
        }
        // update the UITrace
        if (this.sessionId != null) {
            // Only an update that changed at least one row counts as success.
            if (cacheHandler.update(this) > 0)
                return true
        } else
            logger.logSDKProtected("UITrace was not updated. APM session is null")
        return false
    }

    override fun removeAll() {
        cacheHandler.removeAll()
        metaDataCacheHandler.resetUITracesCounts()
    }

    override fun removeUiHangs() {
        cacheHandler.removeUiHangs()
    }

    private fun updateCountsAndTrim(cacheModel: UiTraceCacheModel) {
        // The count-updated bit makes each model add to the session total at most once.
        if (!cacheModel.inserted || cacheModel.countsUpdated) {
            return
        }

        val sessionId = cacheModel.sessionId ?: return

        val trimLimit =
            configurationProvider.uiTraceLimitPerRequest

        // The bit is set only if the increment succeeded, so a failed increment is retried on the
        // next end.
        if (metaDataCacheHandler.addToUITracesTotalCount(sessionId, 1)) {
            cacheModel.updateCacheState(MODEL_STATE_COUNT_UPDATED)
        }

        // Per-session trim uses uiTraceLimitPerRequest, and its return value is the number of rows
        // removed.
        val dropped = cacheHandler.trimToLimit(
            sessionId,
            trimLimit
        )

        if (dropped > 0) {
            metaDataCacheHandler.addToUITracesDroppedCount(sessionId, dropped)
        }

        cacheHandler.clearPreviousUnEndedTraces(sessionId)

        // This overload takes no session and applies uiTraceStoreLimit to the whole store.
        cacheHandler.trimToLimit(configurationProvider.uiTraceStoreLimit)
    }

    companion object {
        /**
         * The two flags use separate bits, so a model can carry both at once, for example 0b101
         * after it is inserted and counted.
         */
        private const val MODEL_STATE_INSERTED: Byte = 0b1
        private const val MODEL_STATE_COUNT_UPDATED: Byte = 0b100

    }

    private val UiTraceCacheModel.countsUpdated: Boolean
        get() = cacheStateIncludes(MODEL_STATE_COUNT_UPDATED)

    private val UiTraceCacheModel.inserted: Boolean
        get() = cacheStateIncludes(MODEL_STATE_INSERTED)
}
