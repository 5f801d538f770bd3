/*
 * Runs a captured request through the platform sanitizer, then the optional asynchronous
 * sanitizer, then the attribute listeners, before caching it. A null from either sanitizer ends
 * the insert with -1. With a running session the log is counted in its metadata, that session's
 * logs are trimmed to the per-session request limit with removed rows counted as dropped, and then
 * the whole cache is trimmed to the overall limit. Without one, it goes to the dangling cache
 * under the same overall limit.
 */
package com.instabug.apm.handler.networklog

import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.networkinterception.map.applyFromSnapshot
import com.instabug.apm.networkinterception.map.toSnapshot
import com.instabug.library.Instabug
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.threading.SimpleCompletableFuture

class NetworkLogHandlerImpl : NetworkLogHandler {

    override fun insertNetworkLog(networkLog: APMNetworkLog): Long {
        val configurations = ServiceLocator.getApmConfigurationProvider()
        if (!configurations.isNetworkEnabled) return -1
        val platform = SettingsManager.getInstance().getEarlyCurrentPlatform(Instabug.getApplicationContext())
        val log = ServiceLocator.getNetworkInterceptionSanitizer(platform).sanitize(networkLog)?.let(::sanitizeAsync) ?: return -1
        addListenersAttributes(log, configurations.networkLogsStoreAttributesLimit)
        val sessionId = ServiceLocator.getSessionHandler().currentSession?.id
            ?: return ServiceLocator.getDanglingNetworkLogCacheHandler().run {
                insertNetworkLog(log).also { trimToLimit(configurations.networkLogsCacheLimit) }
            }
        val cacheHandler = ServiceLocator.getNetworkLogCacheHandler()
        val metaDataHandler = ServiceLocator.getSessionMetaDataCacheHandler()
        val id = cacheHandler.insertNetworkLog(sessionId, log)
        // Only a successful insert raises the total, but the trimming below runs either way.
        if (id != -1L) metaDataHandler?.addToNetworkLogsTotalCount(sessionId, 1)
        val dropped = cacheHandler.trimToLimit(sessionId, configurations.networkLogsRequestLimit)
        if (dropped > 0) metaDataHandler?.addToNetworkLogsDroppedCount(sessionId, dropped)
        cacheHandler.trimToLimit(configurations.networkLogsCacheLimit)
        return id
    }

    /** The cross-platform sanitizer answers through a callback: the log waits for its answer; null drops it. */
    private fun sanitizeAsync(log: APMNetworkLog): APMNetworkLog? {
        // With no asynchronous sanitizer set, the log passes unchanged.
        val sanitizer = ServiceLocator.getNetworkInterceptionRepository().asyncSanitizer ?: return log
        val answer = SimpleCompletableFuture<NetworkLogSnapshot?>()
        sanitizer.sanitize(log.toSnapshot) { answer.complete(it) }
        // get() blocks the calling thread until the callback completes the future; a null answer
        // drops the log.
        return answer.get()?.let(log::applyFromSnapshot)
    }

    private fun addListenersAttributes(log: APMNetworkLog, limit: Int) {
        val listeners = ServiceLocator.getNetworkTraceAttributesHandler().all?.toList() ?: return
        if (listeners.isEmpty()) return
        val trace = ServiceLocator.getNetworkLogToTraceMapper().map(log)
        // A LinkedHashMap keeps the log's own attributes first and in their order.
        val attributes = LinkedHashMap(log.attributes.orEmpty())
        // A listener that throws is skipped. A new key is accepted only while under the limit, but
        // an existing key is always overwritten: with limit 2 and {a, b}, a listener returning {b,
        // c} replaces b and drops c.
        listeners.forEach { listener ->
            runCatching { listener.addAttributesOnFinish(trace) }.getOrNull()?.forEach { (key, value) ->
                if (attributes.size < limit || attributes.containsKey(key)) attributes[key] = value
            }
        }
        log.attributes = attributes
    }
}
