/*
 * Stores an ended trace under the running APM session, adds one to that session's trace total and
 * trims its traces to the store limit, counting any removed ones as dropped. With no running
 * session the trace goes to the dangling cache. It returns false only when an insert returns -1.
 */
package com.instabug.apm.handler.executiontraces

import com.instabug.apm.cache.model.ExecutionTraceCacheModel
import com.instabug.apm.di.ServiceLocator

class ExecutionTracesHandlerImpl : ExecutionTracesHandler {

    override fun insertTrace(trace: ExecutionTraceCacheModel): Boolean {
        val configurationProvider = ServiceLocator.getApmConfigurationProvider()
        val sessionId = ServiceLocator.getSessionHandler()?.currentSession?.id
            ?: return ServiceLocator.getDanglingExecutionTracesCacheHandler().insertTrace(trace) != -1L
        val cacheHandler = ServiceLocator.getExecutionTracesCacheHandler()
        // A failed insert skips both the counting and the trimming.
        if (cacheHandler.insertTrace(sessionId, trace) == -1L) return false
        val metaData = ServiceLocator.getSessionMetaDataCacheHandler()
        metaData?.addToTracesTotalCount(sessionId, 1)
        val dropped = cacheHandler.trimToLimit(sessionId, configurationProvider.executionTraceStoreLimit)
        if (dropped > 0) metaData?.addToTracesDroppedCount(sessionId, dropped)
        return true
    }
}
