package com.instabug.apm.v3_session_data_readiness

/** A part of the APM that may hold back core sessions whose data isn't complete yet. */
interface APMSessionReadinessHandler {
    val hasBlockedSessions: Boolean

    /** Marks as not ready those of the core sessions (by core session id) that this part holds back. */
    fun handle(readiness: Map<String, SessionReadiness>)
}
