/*
 * Saves and reads one experiments list per session, turning it into a blob with the given mapper.
 * Every call goes through withDatabase, which logs any failure and returns the fallback.
 */
package com.instabug.apm.cache.handler.experiment

import android.content.ContentValues
import com.instabug.apm.logger.internal.Logger
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import com.instabug.library.internal.storage.cache.db.contract.apm.ApmExperimentEntry.TABLE_NAME
import com.instabug.library.map.TwoWayMapper

/** The experiments of each APM session in apm_experiment, encoded by [mapper]. */
class ExperimentCacheHandlerImpl(
    private val databaseManager: DatabaseManager,
    private val logger: Logger,
    private val mapper: TwoWayMapper<List<String>, ByteArray>
) : ExperimentCacheHandler {

    private fun <T> withDatabase(action: String, fallback: T, block: SQLiteDatabaseWrapper.() -> T): T =
        runCatching { databaseManager.openDatabase().block() }
            .onFailure { logger.logSDKErrorProtected("APM experiments: couldn't $action", it) }
            .getOrDefault(fallback)

    override fun addExperiments(experiments: List<String>, sessionId: String): Long = withDatabase("save", -1L) {
        // Deleting the session's rows first keeps one row per session, so a second save replaces
        // the first.
        delete(TABLE_NAME, "session_id = ?", arrayOf(sessionId))
        insert(TABLE_NAME, null, ContentValues().apply {
            put("session_id", sessionId)
            put("experiments", mapper.mapForwards(experiments))
        })
    }

    override fun getExperiments(sessionId: String): List<String>? = withDatabase("read", null) {
        // Only the first matching row is read; no row or a NULL blob gives null, as does any
        // failure.
        rawQuery("SELECT experiments FROM $TABLE_NAME WHERE session_id = ?", arrayOf(sessionId))?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getBlob(0)?.let(mapper::mapBackwards) else null
        }
    }

    override fun clearAll() {
        withDatabase("clear", 0) { delete(TABLE_NAME, null, null) }
    }
}
