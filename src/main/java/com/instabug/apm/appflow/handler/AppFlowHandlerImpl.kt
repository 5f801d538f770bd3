/*
 * Applies app flow operations to the cache for the current app launch. Every operation except get
 * and clear checks the configuration's enabled flag first and returns null without touching the
 * cache when it is off. Launch-scoped cache calls all pass the same lazily resolved launch id, so
 * only this launch's flows change. updateCurrentSession stamps the core session id on active flows
 * before migrating them, while trimAndUpdateCounts records totals and drops for the previous
 * session before trimming other sessions against the store limit.
 */
package com.instabug.apm.appflow.handler

import com.instabug.apm.appflow.configuration.AppFlowConfigurationProvider
import com.instabug.apm.appflow.log.logDroppedFlows
import com.instabug.apm.appflow.model.AppFlowInsertionCacheModel
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler
import com.instabug.apm.handler.session.SessionHandler
import com.instabug.apm.logger.internal.Logger
import com.instabug.library.SpanIDProvider

internal class AppFlowHandlerImpl(
    private val cacheHandler: AppFlowCacheHandler,
    private val sessionMetaDataCacheHandler: SessionMetaDataCacheHandler,
    private val sessionHandler: SessionHandler,
    private val configurations: AppFlowConfigurationProvider,
    private val logger: Logger,
    appLaunchIdProvider: SpanIDProvider
) : AppFlowHandler {

    /**
     * Resolved once on first use and reused afterwards, so every cache call from this instance
     * targets the same launch id.
     */
    private val appLaunchId by lazy { appLaunchIdProvider.spanId }

    override fun start(name: String, timeStampMicro: Long, timeMicro: Long, isBackground: Boolean) = takeIf { configurations.enabled }?.run {
        startAppFlow(name, timeStampMicro, timeMicro, isBackground)
    }

    override fun addAttribute(name: String, key: String, value: String) = takeIf { configurations.enabled }?.run {
        cacheHandler.addAttribute(name, key, value, appLaunchId) != -1L
    }

    /**
     * True only when at least one row was updated; ending a name with no active flow in this
     * launch gives false.
     */
    override fun end(name: String, timeMicro: Long) = takeIf { configurations.enabled }?.run {
        cacheHandler.end(name, timeMicro, appLaunchId) > 0
    }

    override fun endWithReason(name: String, reason: Int) = takeIf { configurations.enabled }?.run {
        cacheHandler.endWithReason(name, reason, appLaunchId) > 0
    }

    override fun get(sessionId: String) = cacheHandler.retrieve(sessionId)

    override fun clear() = cacheHandler.clear()

    override fun getAttributeCount(name: String) = takeIf { configurations.enabled }?.run {
        cacheHandler.getAttributeCount(name, appLaunchId)
    }

    /**
     * Returns null when disabled, false when no previous session id is passed and sessionHandler
     * finds none for newSessionId, otherwise true after trimming.
     */
    override fun trimAndUpdateCounts(newSessionId: String, previousSessionId: String?): Boolean? {
        return takeIf { configurations.enabled }?.run {
            val coreSessionId = getPreviousSessionId(previousSessionId, newSessionId)
            if (coreSessionId != null) {
                trimAndUpdateFlowCounts(newSessionId, coreSessionId)
                return@run true // Indicate success
            } else {
                return@run false // Indicate failure
            }
        }
    }

    /**
     * Core session id is stamped before migration, both limited to active flows of this launch;
     * returns the migrated row count, or null when disabled.
     */
    override fun updateCurrentSession(newSession: String) = takeIf { configurations.enabled }?.run {
        updateCoreSessionIdForActiveFlowsIfPossible()
        cacheHandler.migrateActiveFlows(newSession, appLaunchId)
    }

    /**
     * Flows end only when the gap strictly exceeds idlingTimeThresholdMs: with a 5000 ms
     * threshold, 1000 to 6000 ends nothing while 1000 to 6001 ends them. The result reports the
     * threshold check, not whether rows changed.
     */
    override fun endActiveFlowsWithReason(fromTimeMillis: Long, toTimeMillis: Long, endReason: Int) = takeIf { configurations.enabled }?.run {
        (toTimeMillis - fromTimeMillis > configurations.idlingTimeThresholdMs).apply {
            if (this) {
                cacheHandler.endActiveFlowsWithEndReason(appLaunchId, endReason)
            }
        }
    }

    override fun updateAttributeValue(name: String, key: String, newValue: String) = takeIf { configurations.enabled }?.run {
        cacheHandler.updateAttributeValue(name, key, newValue, appLaunchId) > 0
    }

    override fun removeAttribute(name: String, key: String) = takeIf { configurations.enabled }?.run {
        cacheHandler.removeAttribute(name, key, appLaunchId) > 0
    }

    /**
     * takeIf is applied to cacheHandler, so run calls setActiveFlowsBackgroundState on it; true
     * only if at least one active flow changed.
     */
    override fun setActiveFlowsBackgroundFlag(isBackground: Boolean) = cacheHandler.takeIf { configurations.enabled }?.run {
        setActiveFlowsBackgroundState(isBackground, appLaunchId) > 0
    }

    /**
     * A null override leaves each flow's stored background flag as it is, per the cache handler
     * contract.
     */
    override fun setActiveFlowsEndReason(reason: Int, isBackgroundFlagOverride: Boolean?) = reason.takeIf { configurations.enabled }?.let {
        cacheHandler.setActiveFlowsEndReason(reason, isBackgroundFlagOverride, appLaunchId) > 0
    }

    /**
     * Returns nothing either way, so callers cannot tell whether the call was skipped.
     */
    override fun dropDanglingFlows() {
        takeIf { configurations.enabled }?.run {
            cacheHandler.dropDanglingFLowsExcludingAppLaunch(appLaunchId)
        }
    }

    /**
     * Null means disabled, which callers must tell apart from an empty list of ready ids.
     */
    override fun filterUnReadyCoreSessionIds(sessionIds: List<String>) = cacheHandler.takeIf { configurations.enabled }?.run {
        filterUnReadyCoreSessionIds(sessionIds, appLaunchId)
    }

    /**
     * An explicit previous id wins; otherwise sessionHandler looks up the one preceding
     * newSessionId, which may be null.
     */
    private fun getPreviousSessionId(previousSessionId: String?, newSessionId: String): String? {
        if (previousSessionId == null) {
            return sessionHandler.getPreviousSessionId(newSessionId)
        }
        return previousSessionId
    }

    /**
     * Runs before request-limit trimming, so the stored total counts flows that existed before any
     * were dropped.
     */
    private fun updateSessionTotalAppFlowCount(sessionId: String) {
        val totalFlowsCount = cacheHandler.getCount(sessionId)
        sessionMetaDataCacheHandler.setAppFlowTotalCount(sessionId, totalFlowsCount)
    }

    /**
     * Zero dropped rows becomes null, so metadata is written and a log emitted only when trimming
     * removed something.
     */
    private fun trimSessionByRequestLimitAndUpdateDroppedCount(sessionId: String): Int? {
        val droppedFlowCount = cacheHandler.trimByRequestLimitForSession(sessionId, configurations.requestLimit).takeIf { it > 0 }
        droppedFlowCount?.let {
            sessionMetaDataCacheHandler.setAppFlowDroppedCount(sessionId, it)
            logger.logDroppedFlows(it)
        }
        return droppedFlowCount
    }

    /**
     * Excludes the new session so its flows are never evicted by the store limit.
     */
    private fun trimByStoreLimitExcludingSession(sessionId: String) = cacheHandler.trimByStoreLimitExcludingSession(sessionId, configurations.storeLimit)

    /**
     * Succeeds unless insert returns -1; the APM and core session ids are read now and may be null
     * until updateCurrentSession fills them.
     */
    private fun startAppFlow(name: String, timeStampMicro: Long, timeMicro: Long, isBackground: Boolean) = cacheHandler.insert(
        AppFlowInsertionCacheModel(
            name = name,
            timeStampMicro = timeStampMicro,
            timeMicro = timeMicro,
            appLaunchId = appLaunchId,
            apmSessionId = sessionHandler.currentSession?.id,
            coreSessionId = sessionHandler.currentCoreSessionId,
            isBackground = isBackground
        )
    ) != -1L

    private fun updateCoreSessionIdForActiveFlowsIfPossible() {
        sessionHandler.currentCoreSessionId?.let {
            cacheHandler.setActiveFlowsCoreSessionId(it, appLaunchId)
        }
    }

    /**
     * Order matters: count the previous session, trim it to the request limit, then trim every
     * session except the new one to the store limit.
     */
    private fun trimAndUpdateFlowCounts(newSessionId: String, previousSessionId: String) {
        updateSessionTotalAppFlowCount(previousSessionId)
        trimSessionByRequestLimitAndUpdateDroppedCount(previousSessionId)
        trimByStoreLimitExcludingSession(newSessionId)
    }
}
