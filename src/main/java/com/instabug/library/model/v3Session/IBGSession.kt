package com.instabug.library.model.v3Session

import org.json.JSONObject

/** A V3 session: from the app's coming to the foreground (or the app's start call) to its end. */
data class IBGSession(
    val id: String,
    val startTimestampMicros: Long,
    val startNanoTime: Long,
    val isManual: Boolean,
    val durationMicros: Long? = null,
    val ratingDialogData: String? = null,
    /** The device's stats when the session ended. */
    val stats: JSONObject? = null
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("st", startTimestampMicros)
        durationMicros?.let { put("d", it) }
        put("m", isManual)
        ratingDialogData?.let { put("rdd", JSONObject(it)) }
        stats?.let { put("stats", it) }
    }
}
