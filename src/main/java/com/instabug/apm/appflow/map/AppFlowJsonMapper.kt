/*
 * Serializes stored flow models into a compact JSON array, using short keys for each field. Each
 * flow becomes one object. A finished flow carries its duration, while an unfinished one carries a
 * text end reason when its numeric code has one.
 */
package com.instabug.apm.appflow.map

import com.instabug.apm.appflow.model.AppFlowCacheModel
import com.instabug.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject

internal class AppFlowJsonMapper : Mapper<List<AppFlowCacheModel>?, JSONArray?> {

    companion object {
        private const val APP_FLOW_JSON_KEY_IS_BACKGROUND = "bg"
        private const val APP_FLOW_JSON_KEY_NAME = "n"
        private const val APP_FLOW_JSON_KEY_START_TIME_STAMP_MICRO = "st"
        private const val APP_FLOW_JSON_KEY_IS_FROM_KILLED_STATE = "if"
        private const val APP_FLOW_JSON_KEY_FIRST_CORE_SESSION_ID = "fsid"
        private const val APP_FLOW_JSON_KEY_DURATION_MICRO = "dmus"
        private const val APP_FLOW_JSON_KEY_END_REASON = "er"
        private const val APP_FLOW_JSON_KEY_ATTRIBUTES = "att"

        private const val APP_FLOW_END_REASON_ABANDONED = 1
        private const val APP_FLOW_END_REASON_FORCE_ABANDONED = 2

        private const val APP_FLOW_JSON_END_REASON_ABANDONED = "abandonment"
        private const val APP_FLOW_JSON_END_REASON_FORCE_ABANDONED = "force_abandonment"
    }

    /**
     * Only codes 1 and 2 have a text form. Any other code gives null, and then no end reason key
     * is written.
     */
    private fun endReasonString(from: AppFlowCacheModel) =
        when (from.endReason) {
            APP_FLOW_END_REASON_ABANDONED -> APP_FLOW_JSON_END_REASON_ABANDONED
            APP_FLOW_END_REASON_FORCE_ABANDONED -> APP_FLOW_JSON_END_REASON_FORCE_ABANDONED
            else -> null
        }

    /**
     * A null or empty list maps to null rather than to an empty array.
     */
    override fun map(from: List<AppFlowCacheModel>?): JSONArray? =
        from
            ?.ifEmpty { null }
            ?.map { map(it) }
            ?.let { JSONArray(it) }

    private fun map(from: AppFlowCacheModel): JSONObject =
        JSONObject().apply {
            put(APP_FLOW_JSON_KEY_IS_BACKGROUND, from.isBackground)
            put(APP_FLOW_JSON_KEY_NAME, from.name)
            put(APP_FLOW_JSON_KEY_START_TIME_STAMP_MICRO, from.startTimeStampMicro)

            // This flag is written as true for every flow this mapper outputs.
            put(APP_FLOW_JSON_KEY_IS_FROM_KILLED_STATE, true)
            // With org.json, putting a null value removes the key, so a flow without a session id
            // has no such key in its object.
            put(APP_FLOW_JSON_KEY_FIRST_CORE_SESSION_ID, from.firstCoreSessionId)

            // Duration and end reason never appear together. With start 1000 and end 3500, only
            // dmus 2500 is written. With no valid end, er is written only if the code has a text
            // form.
            from.durationMicro?.let {
                put(APP_FLOW_JSON_KEY_DURATION_MICRO, it)
            } ?: run {
                endReasonString(from)?.let {
                    put(APP_FLOW_JSON_KEY_END_REASON, it)
                }
            }

            // An empty attribute map is left out entirely instead of being written as an empty
            // object.
            from.attributes
                .takeIf { it.isNotEmpty() }
                ?.let { JSONObject(it) }
                ?.let {
                    put(APP_FLOW_JSON_KEY_ATTRIBUTES, it)
                }
        }
}
