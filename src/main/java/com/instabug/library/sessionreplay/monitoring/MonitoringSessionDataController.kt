/*
 * Connects stored monitoring analytics to session data collection. Collecting reads the analytics
 * of the given sessions from the data store and maps each record to JSON under the "sra" key.
 * Dropping deletes the stored spans for the same session ids. Both steps log the ids under the
 * IBG-SR tag.
 */
package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.internal.filestore.SpansSelector
import com.instabug.library.map.Mapper
import com.instabug.library.model.v3Session.IBGSessionData
import com.instabug.library.sessionV3.providers.FeatureSessionDataController
import com.instabug.library.util.extenstions.logWithTag
import org.json.JSONObject

internal class MonitoringSessionDataController(
    private val dataStore: DataStore,
    private val dataMapper: Mapper<SRAnalytics, JSONObject>
) : FeatureSessionDataController {

    override fun collectSessionsData(sessionsIds: List<String>): Map<String, IBGSessionData> {
        "[Monitoring] Collecting session data for sessions $sessionsIds".logWithTag("IBG-SR")
        // Null entries are skipped, and if two records share a session id, associate keeps the
        // last one. Sessions with no stored analytics are absent from the returned map.
        return dataStore.retrieve(
            reader = AnalyticsFileReader(),
            selector = SpansSelector(sessionsIds)
        ).get().asSequence().filterNotNull().associate { analytics ->
            analytics.sessionId to IBGSessionData("sra", dataMapper.map(analytics))
        }
    }

    override fun dropSessionData(sessionsIds: List<String>) {
        "[Monitoring] Dropping session data for sessions $sessionsIds".logWithTag("IBG-SR")
        dataStore.drop(SpansSelector(sessionsIds))
    }

}
