package com.instabug.apm.v3_session_data_readiness

import java.util.concurrent.CopyOnWriteArraySet

/** Keeps the readiness handlers and asks them which core sessions are ready to be synced. */
class APMSessionLazyDataProvider {

    private val handlers = CopyOnWriteArraySet<APMSessionReadinessHandler>()

    fun registerHandler(handler: APMSessionReadinessHandler) {
        handlers += handler
    }

    fun unregisterHandler(handler: APMSessionReadinessHandler) {
        handlers -= handler
    }

    /** The given core session ids that no handler holds back. */
    fun filterReadySessions(coreSessionIds: List<String>): List<String> {
        val readiness = coreSessionIds.associateWith { SessionReadiness() }
        handlers.forEach { it.handle(readiness) }
        return coreSessionIds.filter { readiness[it]?.isReady == true }
    }
}
