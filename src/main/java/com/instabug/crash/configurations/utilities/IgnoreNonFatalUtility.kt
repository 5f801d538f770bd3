/*
 * Extracts ignored-non-fatal rules from a remote configuration JSON string by reading the
 * "ignored_non_fatals" array inside its "crashes" object and turning each object element into an
 * IgnoredNonFatal.
 */
package com.instabug.crash.configurations.utilities

import com.instabug.crash.models.IgnoredNonFatal
import com.instabug.library.util.InstabugSDKLogger
import org.json.JSONArray
import org.json.JSONObject

fun handleIgnoreNonFatalJsonResponse(configuration: String): List<IgnoredNonFatal>? {
    return try {
        val remoteConfigurationsJson: JSONObject = JSONObject(configuration)
        val crashJsonObject: JSONObject? = remoteConfigurationsJson.optJSONObject("crashes")
        val ignoreJsonArray: JSONArray? = crashJsonObject?.optJSONArray("ignored_non_fatals")
        val ignoredNonFatalsList: MutableList<IgnoredNonFatal> = ArrayList<IgnoredNonFatal>()
        // A missing "crashes" object or array yields an empty list, so callers can tell "no rules"
        // apart from the null returned when parsing fails.
        ignoreJsonArray?.let { ignoreArray ->
            for (i in 0 until ignoreArray.length()) {
                // Non-object elements are skipped, and object elements go back to text because
                // fromJson takes a String.
                val ignored: IgnoredNonFatal? = ignoreArray.optJSONObject(i)?.toString()?.let {
                    IgnoredNonFatal().apply { fromJson(it) }
                }
                if (ignored != null) {
                    ignoredNonFatalsList.add(ignored)
                }
            }
        }

        ignoredNonFatalsList
    } catch (e: Exception) {
        InstabugSDKLogger.e(
            "IBG-CR",
            "something went wrong while parsing ignore non fatals response${e.message}"
        )
        null
    }
}
