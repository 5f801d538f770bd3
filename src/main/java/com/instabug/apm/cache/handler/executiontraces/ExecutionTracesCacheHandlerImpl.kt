/*
 * Writes and reads traces tied to a session in the shared execution traces table, always through
 * the singleton database manager because each call passes null.
 */
package com.instabug.apm.cache.handler.executiontraces

import com.instabug.apm.cache.handler.executiontraces.ExecutionTracesTable.TABLE_NAME
import com.instabug.apm.cache.handler.executiontraces.ExecutionTracesTable.withDatabase
import com.instabug.apm.cache.model.ExecutionTraceCacheModel

class ExecutionTracesCacheHandlerImpl : ExecutionTracesCacheHandler {

    override fun insertTrace(sessionId: String, trace: ExecutionTraceCacheModel): Long = withDatabase(null, -1L) {
        insert(TABLE_NAME, null, ExecutionTracesTable.values(sessionId, trace))
    }

    override fun getTraces(sessionId: String): List<ExecutionTraceCacheModel> = withDatabase(null, emptyList()) {
        ExecutionTracesTable.read(rawQuery("SELECT * FROM $TABLE_NAME WHERE session_id = ? ORDER BY id", arrayOf(sessionId)))
    }

    /**
     * Removes the session's rows outside the [limit] highest ids; with ids 10, 11 and 12 and a
     * limit of 2, row 10 goes and 1 is returned.
     */
    override fun trimToLimit(sessionId: String, limit: Long): Int = withDatabase(null, 0) {
        delete(
            TABLE_NAME,
            "session_id = ? AND id NOT IN (SELECT id FROM $TABLE_NAME WHERE session_id = ? ORDER BY id DESC LIMIT ?)",
            arrayOf(sessionId, sessionId, limit.toString())
        )
    }
}
