/*
 * Moves dangling traces into a session on the given executor, so migrate returns before any work
 * is done. Each batch copies the oldest dangling traces into the session and deletes only the ones
 * copied. It then adds them to the session's total count, trims the session to the same limit and
 * records the dropped count.
 */
package com.instabug.apm.cache.handler.executiontraces

import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler
import com.instabug.apm.configuration.APMConfigurationProvider
import java.util.concurrent.Executor

class ExecutionTracesMigrationHandlerImpl(
    private val cacheHandler: ExecutionTracesCacheHandler,
    private val danglingCacheHandler: DanglingExecutionTracesCacheHandler,
    private val configurationProvider: APMConfigurationProvider,
    private val executor: Executor,
    private val sessionMetaDataCacheHandler: SessionMetaDataCacheHandler?
) : ExecutionTracesMigrationHandler {

    override fun migrate(sessionId: String) = executor.execute {
        val limit = configurationProvider.executionTraceLimitPerRequest
        var lastFirstId = -1L
        while (true) {
            // With a limit of 200 and 450 dangling traces, batches of 200, 200 and 50 run, and the
            // fourth read comes back empty.
            val traces = danglingCacheHandler.getTracesByLimit(limit)
            // a batch that comes back again wasn't deleted: stop rather than loop on it
            if (traces.isEmpty() || traces.first().id == lastFirstId) break
            lastFirstId = traces.first().id
            // A trace whose insert fails stays dangling and is neither deleted nor counted.
            val moved = traces.filter { cacheHandler.insertTrace(sessionId, it) != -1L }
            danglingCacheHandler.deleteTraces(moved.map { it.id })
            sessionMetaDataCacheHandler?.addToTracesTotalCount(sessionId, moved.size)
            val dropped = cacheHandler.trimToLimit(sessionId, limit)
            if (dropped > 0) sessionMetaDataCacheHandler?.addToTracesDroppedCount(sessionId, dropped)
        }
    }
}
