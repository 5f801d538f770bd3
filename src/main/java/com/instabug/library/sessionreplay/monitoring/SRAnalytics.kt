/*
 * Holds one session's replay monitoring counters (logs, network logs, user steps, screenshots, and
 * drops from sampling and storage limits), an error set and a sampling flag, and converts them to
 * and from JSON. toJson and the parser use the same snake_case keys. Both directions catch any
 * exception and return null instead of throwing.
 */
package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.internal.filestore.JsonSerializable
import com.instabug.library.util.extenstions.toMutableStringSet
import org.json.JSONArray
import org.json.JSONObject

/**
 * Counters are vars and errors is a mutable set, so instances are updated in place. Data-class
 * equality compares all of these fields.
 */
internal data class SRAnalytics(
    val sessionId: String,
    var ibgLogsCount: Long = 0,
    var networkLogsCount: Long = 0,
    var userStepsCount: Long = 0,
    var screenshotsMetadataCount: Long = 0,
    var screenshotsCount: Long = 0,
    var samplingDrops: Long = 0,
    var sessionStorageViolationDrops: Long = 0,
    var screenshotsStorageViolationDrops: Long = 0,
    var aggregateStorageViolation: Boolean = false,
    val errors: MutableSet<String> = mutableSetOf(),
    var isSDKSampled: Boolean = false
) : JsonSerializable {

    /**
     * Any exception while building the JSON yields null, never a partially filled object.
     */
    override fun toJson(): JSONObject? = runCatching {
        JSONObject().apply {
            put("session_id", sessionId)
            put("ibg_logs_count", ibgLogsCount)
            put("network_logs_count", networkLogsCount)
            put("user_steps_count", userStepsCount)
            put("screenshots_metadata_count", screenshotsMetadataCount)
            put("screenshots_count", screenshotsCount)
            put("sampling_drops", samplingDrops)
            put("session_storage_violation_drops", sessionStorageViolationDrops)
            put("screenshots_storage_violation_drops", screenshotsStorageViolationDrops)
            put("aggregate_storage_violation", aggregateStorageViolation)
            // errors is a set, so duplicates never reach the array. With the default mutableSetOf,
            // entries keep their insertion order.
            put("errors", JSONArray(errors))
            put("sdk_sampled", isSDKSampled)
        }
    }.getOrNull()

    object SRAnalyticsParser {

        // Without "session_id" no object is created, every later assignment is skipped through the
        // safe calls, and the result is null. Missing keys keep the constructor defaults:
        // {"session_id":"s1","screenshots_count":3} gives screenshotsCount 3 and every other count
        // 0.
        internal fun fromJson(json: JSONObject): SRAnalytics? = runCatching {
            var parsedAnalytics: SRAnalytics? = null

            if (json.has("session_id")) {
                parsedAnalytics = SRAnalytics(json.optString("session_id"))
            }

            if (json.has("ibg_logs_count")) {
                // A key that is present but holds a non-numeric value becomes 0 through optLong
                // rather than failing the parse.
                parsedAnalytics?.ibgLogsCount = json.optLong("ibg_logs_count")
            }

            if (json.has("network_logs_count")) {
                parsedAnalytics?.networkLogsCount = json.optLong("network_logs_count")
            }

            if (json.has("user_steps_count")) {
                parsedAnalytics?.userStepsCount = json.optLong("user_steps_count")
            }

            if (json.has("screenshots_metadata_count")) {
                parsedAnalytics?.screenshotsMetadataCount = json.optLong("screenshots_metadata_count")
            }

            if (json.has("screenshots_count")) {
                parsedAnalytics?.screenshotsCount = json.optLong("screenshots_count")
            }

            if (json.has("sampling_drops")) {
                parsedAnalytics?.samplingDrops = json.optLong("sampling_drops")
            }

            if (json.has("session_storage_violation_drops")) {
                parsedAnalytics?.sessionStorageViolationDrops = json.optLong("session_storage_violation_drops")
            }

            if (json.has("screenshots_storage_violation_drops")) {
                parsedAnalytics?.screenshotsStorageViolationDrops = json.optLong("screenshots_storage_violation_drops")
            }

            if (json.has("aggregate_storage_violation")) {
                parsedAnalytics?.aggregateStorageViolation = json.optBoolean("aggregate_storage_violation")
            }

            // Unlike the other keys, errors has no has() check. A missing or non-array value
            // leaves the set empty. Otherwise the parsed strings are added to the default empty
            // set.
            json.optJSONArray("errors")?.toMutableStringSet()?.let { parsed ->
                parsedAnalytics?.errors?.addAll(parsed)
            }

            if (json.has("sdk_sampled")) {
                parsedAnalytics?.isSDKSampled = json.optBoolean("sdk_sampled")
            }
            parsedAnalytics
        }.getOrNull()

    }

}
