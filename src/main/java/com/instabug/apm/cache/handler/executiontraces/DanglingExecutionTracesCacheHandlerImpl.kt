/*
 * Keeps custom traces without a session as rows with a null session_id in the shared execution
 * traces table; they are read back oldest first in batches and deleted by id once moved.
 */
package com.instabug.apm.cache.handler.executiontraces

import com.instabug.apm.cache.handler.executiontraces.ExecutionTracesTable.TABLE_NAME
import com.instabug.apm.cache.handler.executiontraces.ExecutionTracesTable.withDatabase
import com.instabug.apm.cache.model.ExecutionTraceCacheModel
import com.instabug.apm.logger.internal.Logger
import com.instabug.library.internal.storage.cache.db.DatabaseManager

class DanglingExecutionTracesCacheHandlerImpl(
    private val databaseManager: DatabaseManager?,
    private val logger: Logger
) : DanglingExecutionTracesCacheHandler {

    /**
     * session_id is written as NULL, which is what marks the row as dangling; the log line shows
     * the row id, or -1 on failure.
     */
    override fun insertTrace(trace: ExecutionTraceCacheModel): Long = withDatabase(databaseManager, -1L) {
        insert(TABLE_NAME, null, ExecutionTracesTable.values(null, trace))
    }.also { logger.d("Dangling execution trace ${trace.name} kept as $it") }

    override fun getTracesByLimit(limit: Long): List<ExecutionTraceCacheModel> = withDatabase(databaseManager, emptyList()) {
        ExecutionTracesTable.read(rawQuery("SELECT * FROM $TABLE_NAME WHERE session_id IS NULL ORDER BY id LIMIT ?", arrayOf(limit.toString())))
    }

    override fun deleteTraces(ids: List<Long>) {
        withDatabase(databaseManager, 0) {
            // Each id is deleted in its own statement, and the session_id IS NULL guard leaves
            // alone any row that already has a session.
            ids.sumOf { delete(TABLE_NAME, "id = ? AND session_id IS NULL", arrayOf(it.toString())) }
        }
    }
}
