/*
 * Converts SdkEvent lists to and from org.json arrays of objects with "key" and "count" fields.
 * Decoding drops invalid entries, so a round trip can return fewer events.
 */
package com.instabug.library.diagnostics.sdkEvents.mappers

import com.instabug.library.diagnostics.sdkEvents.models.SdkEvent
import org.json.JSONArray
import org.json.JSONObject

internal object SdkEventJsonMapper {

    fun toJsonArray(events: List<SdkEvent>): JSONArray =
        JSONArray().apply { events.forEach { put(toJsonObject(it)) } }

    // Used only here
    private fun toJsonObject(sdkEvent: SdkEvent): JSONObject = JSONObject().apply {
        put("key", sdkEvent.key)
        put("count", sdkEvent.count)
    }

    /**
     * A null array yields an empty list, never null.
     */
    fun fromJsonArray(jsonArray: JSONArray?): List<SdkEvent> {
        val events = mutableListOf<SdkEvent>()

        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                fromJsonObject(jsonArray.getJSONObject(i))?.also {
                    events.add(it)
                }
            }
        }


        return events
    }

    // Used only here
    private fun fromJsonObject(jsonObject: JSONObject?): SdkEvent? = jsonObject?.let {
        // Missing fields default to an empty key and zero count. For example,
        // {"key":"a","count":0} is dropped because the count must be positive.
        SdkEvent(
            key = it.optString("key", ""),
            count = it.optInt("count", 0)
        )
            .takeIf { event -> event.key.isNotBlank() && event.count > 0 }
    }
}
