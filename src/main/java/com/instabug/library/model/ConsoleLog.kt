package com.instabug.library.model

import org.json.JSONObject

/** A line the app logged to the console, kept with a report. */
class ConsoleLog(val message: String?, val timestamp: Long = System.currentTimeMillis()) {
    fun toJson(): JSONObject = JSONObject().put("message", message).put("timestamp", timestamp)
}
