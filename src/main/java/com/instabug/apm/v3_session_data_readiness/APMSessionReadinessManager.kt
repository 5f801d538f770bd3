package com.instabug.apm.v3_session_data_readiness

/** Registers its part's readiness handler once the part is running. */
fun interface APMSessionReadinessManager {
    fun registerReadinessHandler()
}
