/*
 * Removes monitoring data for sessions the session cache no longer holds. Each run reads the
 * cached session ids, wraps a filter in a multi-span selector and hands it to the data store's
 * deleteSpans. The data store applies the filter to its own directory, so the deletion happens on
 * the store's executor rather than during this call.
 */
package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.internal.filestore.MultiSpansSelector
import com.instabug.library.logscollection.GarbageCollectorContract
import com.instabug.library.sessionV3.cache.SessionCacheManager
import com.instabug.library.util.extenstions.logDebug
import com.instabug.library.util.extenstions.logInfo

internal class GarbageCollector(
    private val sessionCacheManager: SessionCacheManager,
    private val dataStore: DataStore,
) : GarbageCollectorContract {

    /**
     * For example, with cached ids [a, b] and old session directories for a and c, only the
     * directory for c is deleted.
     */
    override fun invoke() {
        logInfo("[Monitoring] Garbage collector running...", "IBG-SR")
        val cacheSessions = sessionCacheManager.querySessions().map { it.id }
        logDebug("[Monitoring] Found sessions $cacheSessions in cache", "IBG-SR")

        // The selector only captures the filter here; it is evaluated later against the store's
        // directory, which must be a MonitoringDirectory or the cast throws.
        val irrelevantDirectories =
            MultiSpansSelector { findIrrelevantDirectories(cacheSessions, it as MonitoringDirectory) }

        dataStore.deleteSpans(irrelevantDirectories)
    }

    /**
     * Keeps the old session directories whose session id is absent from the cache. The result is
     * empty when every old directory still has a cached session.
     */
    private fun findIrrelevantDirectories(
        cachedSessionsIds: List<String>,
        directory: MonitoringDirectory,
    ): List<SessionDirectory> = directory.getOldSessionDirectories()
        .filterNot { cachedSessionsIds.contains(it.sessionId) }
        .also { irrelevantDirectories ->
            logDebug(
                "[Monitoring] Deduced irrelevant directories " +
                        "${irrelevantDirectories.map { it.sessionId }}",
                "IBG-SR"
            )
        }
}
