package com.instabug.apm.v3_session_data_readiness

/** Whether a core session's APM data may be handed to the core's session sync now. */
class SessionReadiness {
    @Volatile
    var isReady: Boolean = true
        private set

    fun markAsNotReady() {
        isReady = false
    }
}
