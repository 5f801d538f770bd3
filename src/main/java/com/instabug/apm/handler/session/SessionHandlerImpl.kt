/*
 * Holds the running APM session in memory and mirrors its id in the state provider, where
 * startSession looks for a session still marked running. Every public method runs inside the
 * exception handler and returns its fallback (an empty list, Unit or null) when it throws.
 * startSession ends the held session, marks any leftover running id as abandoned and inserts the
 * new session. It then trims stored sessions, migrates network logs and traces, stores experiments
 * and notifies observers, in that order. startSession and endSession are synchronized with each
 * other.
 */
package com.instabug.apm.handler.session

import com.instabug.apm.cache.handler.session.SessionCacheHandler
import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.configuration.APMStateProvider
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.logger.internal.Logger
import com.instabug.library.internal.utils.stability.handler.exception.ExceptionHandler
import com.instabug.library.model.common.Session
import java.util.concurrent.TimeUnit

/**
 * Opens an APM session on each core session (while APM is enabled) and closes it when the core
 * session ends. A session a previous launch left open is closed as [END_REASON_ABANDONED].
 */
class SessionHandlerImpl(
    private val configurationProvider: APMConfigurationProvider,
    private val stateProvider: APMStateProvider,
    private val cacheHandler: SessionCacheHandler,
    private val exceptionHandler: ExceptionHandler,
    private val logger: Logger
) : SessionHandler {

    /**
     * Volatile because the getters read it without taking the lock.
     */
    @Volatile
    private var currentSession: SessionCacheModel? = null

    private fun <T> guarded(fallback: T, block: () -> T): T = exceptionHandler.executeAndGet(block, fallback)

    override fun getReadyToBeSentSessions(): List<SessionCacheModel> = guarded(emptyList()) {
        cacheHandler.readyToBeSentSessions.orEmpty()
    }

    override fun getSessionsByCoreIds(coreSessionIds: List<String>): List<SessionCacheModel> =
        guarded(emptyList()) { cacheHandler.queryByCoreIds(coreSessionIds) }

    override fun deleteSessionsByCoreIds(coreSessionId: List<String>) = guarded(Unit) { cacheHandler.deleteByCoreIds(coreSessionId) }

    override fun deleteSessionsBySyncStatus(syncStatus: Int) = guarded(Unit) { cacheHandler.deleteSessionsBySyncStatus(syncStatus) }

    override fun updateSessionEndReason(sessionId: String, endTime: Long, endingReason: Int) = guarded(Unit) {
        cacheHandler.updateEndReason(sessionId, endTime, endingReason)
        Unit
    }

    override fun changeSessionSyncStatus(coreSessionIds: List<String>, syncStatus: Int) = guarded(Unit) {
        cacheHandler.changeSessionSyncStatus(cacheHandler.queryByCoreIds(coreSessionIds).map { it.id }, syncStatus)
    }

    @Synchronized
    override fun startSession(session: Session) = guarded(Unit) {
        // A second start for the same core session is ignored, and while APM is disabled the held
        // session is not ended either.
        if (!configurationProvider.isAPMEnabled || currentSession?.coreId == session.id) return@guarded
        // The held session is closed with its measured duration before it is replaced.
        endSession(END_REASON_ABANDONED)
        // Non-null here only when no session was held in memory, and it is written with end time
        // 0, unlike endSession's measured duration.
        stateProvider.runningSessionId?.let { cacheHandler.updateEndReason(it, 0, END_REASON_ABANDONED) }
        // If insert returns null, no session is held afterwards and none of the steps below run.
        val started = cacheHandler.insert(session) ?: return@guarded
        currentSession = started
        stateProvider.runningSessionId = started.id
        if (configurationProvider.isSessionStoreLimitEnabled) cacheHandler.trimSessions(configurationProvider.sessionStoreLimit)
        // Looked up after trimming, so the previous session is one that survived the trim.
        val previous = cacheHandler.getPreviousSession(started.id)
        logger.logSDKProtected("APM session ${started.id} started, previous ${previous?.id}")
        if (configurationProvider.isNetworkEnabled) ServiceLocator.getNetworkLogMigrationHandler().migrate(started, previous)
        if (configurationProvider.isExecutionTraceFeatureEnabled) ServiceLocator.getExecutionTracesMigrationHandler().migrate(started.id)
        ServiceLocator.getExperimentHandler()?.storeExperimentsAsync(started.id)
        SessionObserverHandler.notifyNewSessionStarted(previous, started)
    }

    @Synchronized
    override fun endSession(endReason: Int) = guarded(Unit) {
        val session = currentSession ?: return@guarded
        // Example: a session started 2,500,000,000 ns ago is stored with 2,500,000 µs, passed as
        // the endTime argument.
        val durationMicro = TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - session.startNanoTime)
        cacheHandler.updateEndReason(session.id, durationMicro, endReason)
        currentSession = null
        stateProvider.runningSessionId = null
    }

    override fun getCurrentCoreSessionId(): String? = currentSession?.coreId

    override fun getCurrentSession(): Session? = currentSession

    override fun getPreviousSessionId(context: String): String? = guarded(null) { cacheHandler.getPreviousSession(context)?.id }

    override fun getNextSession(sessionId: String): SessionCacheModel? = guarded(null) { cacheHandler.getNextSession(sessionId) }

    companion object {
        const val END_REASON_FINISHED = 0
        const val END_REASON_ABANDONED = 1
    }
}
