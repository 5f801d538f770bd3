/*
 * Maps one SRAnalytics record to the compact JSON object used for monitoring output. It writes
 * per-category log counts, their total, screenshot and drop counts, and errors under short keys. A
 * tag array of triggered conditions is added only when at least one condition holds.
 */
package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject

internal class LogJsonMapper : Mapper<SRAnalytics, JSONObject> {

    override fun map(from: SRAnalytics) = JSONObject().apply {
        val tags = buildTags(from)

        // The "dd" key is omitted entirely when no tag applies, rather than written as an empty
        // array.
        tags.takeIf { it.length() != 0 }?.let { put("dd", it) }

        put(IBG_LOGS, from.ibgLogsCount)
        put(NETWORK_LOGS, from.networkLogsCount)
        put(USER_STEPS, from.userStepsCount)
        put(SCREENSHOTS_METADATA_LOG, from.screenshotsMetadataCount)
        // The total covers only the four log categories: il 2, nl 3, ul 1 and sml 4 give t = 10.
        // Screenshots and dropped counts are not included.
        put(
            TOTAL_NUMBER_LOGS,
            from.ibgLogsCount +
                    from.networkLogsCount +
                    from.userStepsCount +
                    from.screenshotsMetadataCount,
        )
        put(SCREENSHOTS_LOG, from.screenshotsCount)
        put(LOGS_DROPPED_DUE_TO_SAMPLING, from.samplingDrops)
        put(LOGS_DROPPED_DUE_TO_SESSION_STORAGE_VIOLATION, from.sessionStorageViolationDrops)
        put(LOGS_DROPPED_DUE_TO_SCREENSHOTS_STORAGE_VIOLATION, from.screenshotsStorageViolationDrops)
        put(ERRORS, JSONArray(from.errors))
    }

    /**
     * Each tag is added once when its counter is positive or its flag is set.
     * aggregateStorageViolation is the only tag taken from a flag rather than a drop count.
     */
    private fun buildTags(analytics: SRAnalytics) = JSONArray().apply {
        if (analytics.samplingDrops > 0) put("Sampling")
        if (analytics.sessionStorageViolationDrops > 0) put("SessionSize")
        if (analytics.aggregateStorageViolation) put("DiskSize")
        if (analytics.screenshotsStorageViolationDrops > 0) put("ScreenshotsSize")
        if (analytics.isSDKSampled) put("SDKSampled")
    }

    /**
     * These keys are the field names in the produced JSON, so changing them changes the output
     * format.
     */
    companion object {
        private const val USER_STEPS = "ul"
        private const val NETWORK_LOGS = "nl"
        private const val IBG_LOGS = "il"
        private const val SCREENSHOTS_METADATA_LOG = "sml"
        private const val LOGS_DROPPED_DUE_TO_SAMPLING = "s"
        private const val LOGS_DROPPED_DUE_TO_SESSION_STORAGE_VIOLATION = "ss"
        private const val LOGS_DROPPED_DUE_TO_SCREENSHOTS_STORAGE_VIOLATION = "sss"
        private const val TOTAL_NUMBER_LOGS = "t"
        private const val ERRORS = "e"
        private const val SCREENSHOTS_LOG = "st"
    }
}
