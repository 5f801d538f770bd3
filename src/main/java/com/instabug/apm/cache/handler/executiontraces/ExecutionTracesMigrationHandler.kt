package com.instabug.apm.cache.handler.executiontraces

/** Moves the traces kept without a session into one. */
interface ExecutionTracesMigrationHandler {
    fun migrate(sessionId: String)
}
