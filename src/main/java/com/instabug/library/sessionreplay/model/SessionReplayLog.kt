package com.instabug.library.sessionreplay.model

import org.json.JSONObject

/** A log of a session's replay (user step, log, network log, screenshot). */
internal interface SessionReplayLog {
    val logType: String
    val timestamp: Long
    fun getSrJsonRep(): JSONObject
}
