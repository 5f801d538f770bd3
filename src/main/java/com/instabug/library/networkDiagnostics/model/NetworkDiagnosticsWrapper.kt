package com.instabug.library.networkDiagnostics.model

import com.instabug.library.util.DateProvider
import org.json.JSONObject

/** Counts of the SDK's requests on one day ([date], the day's start in millis). */
data class RequestStats(
    val date: Long = DateProvider.currentDate(),
    val succeededRequests: Int = 0,
    val failedRequests: Int = 0,
)

val RequestStats.totalRequests: Int
    get() = succeededRequests + failedRequests

/** The day's counts that are reported ([primaryStats]) and the last reported day's, zeroed. */
data class NetworkDiagnosticsWrapper(
    val primaryStats: RequestStats,
    val secondaryStats: RequestStats,
)

/** The wrapper as JSON text, and back (null for text that holds none). */
object NetworkDiagnosticsWrapperSerializer {

    fun serialize(wrapper: NetworkDiagnosticsWrapper): String = JSONObject()
        .put("primary", wrapper.primaryStats.toJson())
        .put("secondary", wrapper.secondaryStats.toJson())
        .toString()

    fun deserialize(serialized: String): NetworkDiagnosticsWrapper? = runCatching {
        val json = JSONObject(serialized)
        NetworkDiagnosticsWrapper(json.getJSONObject("primary").toStats(), json.getJSONObject("secondary").toStats())
    }.getOrNull()

    private fun RequestStats.toJson() = JSONObject()
        .put("date", date).put("succeeded", succeededRequests).put("failed", failedRequests)

    private fun JSONObject.toStats() = RequestStats(getLong("date"), getInt("succeeded"), getInt("failed"))
}
