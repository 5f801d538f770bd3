package com.instabug.apm.handler.experiment

import com.instabug.apm.cache.handler.experiment.ExperimentCacheHandler
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.logger.internal.Logger
import com.instabug.library.featuresflags.di.FeaturesFlagServiceLocator
import com.instabug.library.util.threading.PoolProvider

/** A session's experiments are the app's feature flags, "key" or "key -> value", stored when its session starts and again when the app adds flags. */
internal class ExperimentHandlerImpl(
    private val cacheHandler: ExperimentCacheHandler,
    private val sessionMetaDataCacheHandler: SessionMetaDataCacheHandler,
    private val configurationProvider: APMConfigurationProvider,
    private val logger: Logger
) : ExperimentHandler {

    // one store at a time, so that the one that read the flags last writes last
    override fun storeExperimentsAsync(sessionId: String) = PoolProvider.postIOTask { synchronized(this) { store(sessionId) } }

    private fun store(sessionId: String) {
        if (!configurationProvider.isExperimentsFeatureEnabled) return
        val experiments = FeaturesFlagServiceLocator.featureFlagsManager.getFeatureFlags(1f).orEmpty()
            .map { flag -> flag.value?.takeIf { it.isNotEmpty() }?.let { "${flag.key} -> $it" } ?: flag.key }
        if (experiments.isEmpty()) return
        val kept = experiments.takeLast(configurationProvider.experimentsLimitPerRequest)
        if (cacheHandler.addExperiments(kept, sessionId) != -1L) sessionMetaDataCacheHandler.setExperimentsTotalCount(sessionId, experiments.size)
        logger.d("Stored ${kept.size} experiments for session $sessionId")
    }

    override fun getSessionExperimentsAsync(sessionId: String): List<String> =
        cacheHandler.getExperiments(sessionId).orEmpty()

    override fun clearAllExperimentsAsync() {
        PoolProvider.postIOTask {
            cacheHandler.clearAll()
            sessionMetaDataCacheHandler.resetExperimentsCount()
        }
    }
}
