package com.instabug.commons.session

import com.instabug.commons.di.CommonsLocator
import com.instabug.library.model.v3Session.IBGSessionData
import com.instabug.library.sessionV3.providers.FeatureSessionDataController

import org.json.JSONException

internal object CrashesSessionsDataController : FeatureSessionDataController {

    private val cacheHandler get() = CommonsLocator.sessionIncidentCachingHandler

    @Throws(JSONException::class)
    override fun collectSessionsData(
        sessionsIds: List<String>
    ): Map<String, IBGSessionData> {
        // collect crashes data
        val incidents = cacheHandler.queryIncidentsBySessionsIds(sessionsIds)
        // convert crashes to sessions data
        val sessionsDataMap = incidentsToSessionsData(incidents)
        // add null session data for sessions that are not in the map
        return complementSessionsMap(sessionsDataMap, sessionsIds)
    }

    override fun dropSessionData(
        sessionsIds: List<String>
    ) {
        // delete crashes of the given sessions
        cacheHandler.deleteIncidentsBySessionsIds(sessionsIds)
    }
}
