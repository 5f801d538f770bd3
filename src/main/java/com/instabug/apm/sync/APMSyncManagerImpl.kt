/*
 * Moves each sync onto the sync thread executor, where a chain of early returns can drop the
 * attempt. Otherwise it fills each ready session with its captured data and hands the batch to the
 * network handler. On success it records the sync time, then marks and deletes the sent sessions.
 * On failure it only records a rate limit and logs the error.
 */
package com.instabug.apm.sync

import com.instabug.apm.cache.handler.session.SessionCacheHandlerImpl
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.loadCapturedData
import com.instabug.library.networkv2.RateLimitedException
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request

/**
 * Sends the ended sessions (the legacy path; with V3 sessions the core sends them) unless the
 * backend limited the requests or the sync interval hasn't passed; sent sessions are deleted.
 */
internal class APMSyncManagerImpl : APMSyncManager {

    override fun syncIfPossible() {
        ServiceLocator.getSyncThreadExecutor().execute(::sync)
    }

    private fun sync() {
        val configuration = ServiceLocator.getApmConfigurationProvider()
        if (!configuration.shouldSendLegacyAPMSessions() || configuration.shouldDependOnV3Session()) return
        if (configuration.isApmSessionsRateLimited) return
        val now = System.currentTimeMillis()
        // syncInterval is taken as seconds and lastSyncTime as milliseconds. With an interval of
        // 60 and a last sync 45,000 ms ago, 45,000 < 60,000, so the attempt is skipped.
        if (now - configuration.lastSyncTime < configuration.syncInterval * 1000) return
        val sessionHandler = ServiceLocator.getSessionHandler()
        val sessions = sessionHandler.readyToBeSentSessions.takeIf { it.isNotEmpty() } ?: return
        val fillers = ServiceLocator.getSessionModelsFillerProvider()()
        sessions.forEach { it.loadCapturedData(fillers) }
        // Recorded before the request goes out, whereas lastSyncTime moves only on success, so a
        // failed attempt does not hold back the next call's interval check.
        configuration.setLastApmSessionsRequestStartedAt(now)
        ServiceLocator.getSyncManagerNetworkHandler().syncSessions(sessions, object : Request.Callbacks<RequestResponse, Throwable> {
            override fun onSucceeded(response: RequestResponse?) {
                configuration.lastSyncTime = System.currentTimeMillis()
                // Marks the sent sessions by core id, then deletes every session in the synced
                // status, which also removes any that were marked synced earlier.
                sessionHandler.changeSessionSyncStatus(sessions.map { it.coreId }, SessionCacheHandlerImpl.SYNC_STATUS_SYNCED)
                sessionHandler.deleteSessionsBySyncStatus(SessionCacheHandlerImpl.SYNC_STATUS_SYNCED)
            }

            override fun onFailed(error: Throwable?) {
                if (error is RateLimitedException) configuration.setApmSessionsLimitedUntil(error.period)
                ServiceLocator.getApmLogger().logSDKErrorProtected("APM sessions sync failed", error)
            }
        })
    }
}
