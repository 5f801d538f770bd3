/*
 * Declares the session-scoped trace store and the table object that both trace handlers share.
 * ExecutionTracesTable holds the schema, a database wrapper that turns failures into a fallback
 * value, the model-to-row mapping and the cursor-to-model reading. Session rows and dangling rows
 * are therefore written and read the same way and differ only in session_id.
 */
package com.instabug.apm.cache.handler.executiontraces

import android.content.ContentValues
import android.database.Cursor
import com.instabug.apm.cache.model.ExecutionTraceCacheModel
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import org.json.JSONObject

/** An app's custom traces of APM sessions; a trace without a session is dangling. */
interface ExecutionTracesCacheHandler {
    fun insertTrace(sessionId: String, trace: ExecutionTraceCacheModel): Long
    fun getTraces(sessionId: String): List<ExecutionTraceCacheModel>
    /** Keeps the session's newest [limit] traces; the count removed. */
    fun trimToLimit(sessionId: String, limit: Long): Int
}

/** Both handlers share one table, its dangling rows being those with a null session_id. */
internal object ExecutionTracesTable {
    const val TABLE_NAME = "apm_execution_traces"
    /**
     * The AUTOINCREMENT id only grows, so ordering by id gives insertion order, which the trims
     * and batch reads use to tell newest from oldest; session_id is nullable to hold dangling
     * rows.
     */
    const val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS $TABLE_NAME (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "session_id TEXT, name TEXT, start_time INTEGER, duration INTEGER, started_in_background INTEGER, " +
            "ended_in_background INTEGER, attrs TEXT)"

    /**
     * A null databaseManager falls back to the singleton; any failure is reported as a non-fatal
     * and replaced by fallback.
     */
    fun <T> withDatabase(databaseManager: DatabaseManager?, fallback: T, block: SQLiteDatabaseWrapper.() -> T): T =
        runCatching { (databaseManager ?: DatabaseManager.getInstance()).openDatabase().block() }
            .onFailure { IBGDiagnostics.reportNonFatal(it, "APM execution traces: database failed") }
            .getOrDefault(fallback)

    fun values(sessionId: String?, trace: ExecutionTraceCacheModel) = ContentValues().apply {
        // Put even when null, so inserting with a null sessionId stores an explicit NULL.
        put("session_id", sessionId)
        put("name", trace.name)
        put("start_time", trace.startTime)
        put("duration", trace.duration)
        // Booleans are stored as 1 or 0 and read back by comparing with 1.
        put("started_in_background", if (trace.startedInBackground()) 1 else 0)
        put("ended_in_background", if (trace.endedInBackground()) 1 else 0)
        put("attrs", trace.attrs?.let { JSONObject(it).toString() })
    }

    /**
     * A null cursor gives an empty list, and use closes the cursor after reading. Attrs come back
     * as a map of string values parsed from the JSON object, or as null when the column is NULL.
     */
    fun read(cursor: Cursor?): List<ExecutionTraceCacheModel> = cursor?.use {
        buildList {
            while (it.moveToNext()) add(
                ExecutionTraceCacheModel.Builder(it.getString(it.getColumnIndexOrThrow("name")), it.getLong(it.getColumnIndexOrThrow("id")))
                    .setStartTime(it.getLong(it.getColumnIndexOrThrow("start_time")))
                    .setDuration(it.getLong(it.getColumnIndexOrThrow("duration")))
                    .setStartInBackground(it.getInt(it.getColumnIndexOrThrow("started_in_background")) == 1)
                    .setEndedInBackground(it.getInt(it.getColumnIndexOrThrow("ended_in_background")) == 1)
                    .setAttrs(it.getString(it.getColumnIndexOrThrow("attrs"))?.let { text ->
                        JSONObject(text).let { json -> json.keys().asSequence().associateWith { key -> json.getString(key) } }
                    })
                    .build()
            )
        }
    }.orEmpty()
}
