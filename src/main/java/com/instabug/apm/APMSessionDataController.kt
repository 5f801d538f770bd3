package com.instabug.apm

import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.di.Provider
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.networking.mapping.sessions.SessionModelFiller
import com.instabug.library.model.v3Session.IBGSessionData
import com.instabug.library.sessionV3.providers.FeatureSessionDataController

/**
 * Hands the APM data of finished core sessions to the core's V3 session sync ("ad" of each
 * session), and drops it once they are sent, when APM depends on V3 sessions (else the legacy
 * sync sends it). Sessions that a part still holds back aren't handed.
 */
internal class APMSessionDataController(
    private val modelFillersProvider: Provider<Array<SessionModelFiller>?>
) : FeatureSessionDataController {

    private val dependsOnV3Session get() = ServiceLocator.getApmConfigurationProvider().shouldDependOnV3Session()

    override fun collectSessionsData(sessionsIds: List<String>): Map<String, IBGSessionData> = runCatching {
        if (!dependsOnV3Session) return@runCatching emptyMap()
        // the core asks only for the sessions that filterReadySessions gave as ready
        val sessions = ServiceLocator.getSessionHandler().getSessionsByCoreIds(sessionsIds)
            .filter { it.terminationStatusCode != -1 }
        val fillers = modelFillersProvider()
        sessions.forEach { it.loadCapturedData(fillers) }
        ServiceLocator.getSessionMapper().toSessionData(sessions)
    }.onFailure { ServiceLocator.getApmLogger().logSDKErrorProtected("Couldn't collect APM sessions data", it) }
        .getOrDefault(emptyMap())

    /** A session waits while its APM session runs or a part (an app flow still running) holds it back. */
    override fun filterReadySessions(sessionsIds: List<String>): List<String> = runCatching {
        ServiceLocator.getAPMSessionLazyDataProvider().filterReadySessions(sessionsIds)
            .filter { it != ServiceLocator.getSessionHandler().currentCoreSessionId }
    }.getOrDefault(sessionsIds)

    override fun dropSessionData(sessionsIds: List<String>) {
        if (dependsOnV3Session) ServiceLocator.getSessionHandler().deleteSessionsByCoreIds(sessionsIds)
    }
}

/** Loads a stored session's captured data into its model. */
internal fun SessionCacheModel.loadCapturedData(fillers: Array<SessionModelFiller>?) {
    sessionMetaData = ServiceLocator.getSessionMetaDataCacheHandler()?.getSessionMetaData(id)
    appLaunches = ServiceLocator.getAppLaunchesHandler().getAppLaunchesForSession(id)
    networkLogs = ServiceLocator.getNetworkLogCacheHandler().getEndedNetworkLogsForSession(id)
    uiTraces = ServiceLocator.getUiTraceCacheHandler().getBySessionId(id)
    executionTraces = ServiceLocator.getExecutionTracesCacheHandler().getTraces(id)
    fragmentSpans = ServiceLocator.getFragmentSpansHandler()?.getFragmentsForSession(id)
    experiments = ServiceLocator.getExperimentHandler()?.getSessionExperimentsAsync(id)
    fillers?.forEach { it.fill(id, this) }
}
