/*
 * Fills a session's cache model with that session's app flows, keeping at most the configured
 * request limit, and records in the session metadata how many flows the limit dropped.
 */
package com.instabug.apm.appflow

import com.instabug.apm.appflow.configuration.AppFlowConfigurationProvider
import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.appflow.model.AppFlowCacheModel
import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.cache.model.SessionMetaData
import com.instabug.apm.networking.mapping.sessions.SessionModelFiller

internal class AppFlowSessionModelFiller(
    private val handler: AppFlowHandler,
    private val configurationProvider: AppFlowConfigurationProvider,
) : SessionModelFiller {

    override fun fill(sessionId: String, sessionCacheModel: SessionCacheModel) {
        val appFlows = handler.get(sessionId)
        val trimmedFlows = appFlows.getTrimmedAppFlows(configurationProvider.requestLimit)
        sessionCacheModel.sessionMetaData.updateSessionMetadataIfPossible(trimmedFlows.size, appFlows.size)
        sessionCacheModel.appFlows = trimmedFlows
    }

    /**
     * Lists within the limit come back as they are; longer ones keep only the newest flows by
     * start time, e.g. 7 flows with limit 5 keep the latest 5.
     */
    private fun List<AppFlowCacheModel>.getTrimmedAppFlows(requestLimit: Int): List<AppFlowCacheModel> =
        takeIf { it.size > requestLimit }?.sortedByDescending { it.startTimeStampMicro }?.take(requestLimit) ?: this

    private fun SessionMetaData?.updateSessionMetadataIfPossible(trimmedFlowsCount: Int, actualFlowsCount: Int) {
        this?.apply {
            // Counts are written only when flows were dropped, and not at all for null metadata; 7
            // flows trimmed to 5 give total 7, dropped 2.
            if (trimmedFlowsCount < actualFlowsCount) {
                appFlowTotalCount = actualFlowsCount
                appFlowDroppedCountRequestLimit = actualFlowsCount - trimmedFlowsCount
            }
        }
    }
}
