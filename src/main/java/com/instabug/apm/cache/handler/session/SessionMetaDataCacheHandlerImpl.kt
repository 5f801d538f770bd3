/*
 * Keeps one row of counters per APM session and exposes each counter through a named add, set or
 * reset method that passes a fixed column name to a shared private helper. add and set first make
 * sure the session's row exists, so callers never create it themselves. reset clears columns in
 * all rows or in one session's row, and getSessionMetaData reads a row back into a
 * SessionMetaData. A database failure is caught in withDatabase, reported as a non-fatal
 * diagnostic and replaced by a default.
 */
package com.instabug.apm.cache.handler.session

import android.content.ContentValues
import com.instabug.apm.cache.model.SessionMetaData
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import com.instabug.library.internal.storage.cache.db.contract.apm.ApmSessionEntry.META_DATA_COUNTS
import com.instabug.library.internal.storage.cache.db.contract.apm.ApmSessionEntry.META_DATA_TABLE_NAME

/** Keeps the per-session feature counts in apm_session_meta_data, one row per APM session. */
class SessionMetaDataCacheHandlerImpl : SessionMetaDataCacheHandler {

    /**
     * runCatching catches any Throwable from opening the database or running block. action only
     * labels the report, so the read path reports "couldn't read".
     */
    private fun <T> withDatabase(action: String, default: T, block: SQLiteDatabaseWrapper.() -> T): T =
        runCatching { DatabaseManager.getInstance().openDatabase().block() }
            .onFailure { IBGDiagnostics.reportNonFatal(it, "APM session meta data: couldn't $action") }
            .getOrDefault(default)

    /**
     * Inserts a row holding only session_id. OR IGNORE skips it when it conflicts with an existing
     * row, so counters already stored are untouched.
     */
    private fun SQLiteDatabaseWrapper.ensureRow(sessionId: String) =
        execSQL("INSERT OR IGNORE INTO $META_DATA_TABLE_NAME (session_id) VALUES (?)", arrayOf<Any>(sessionId))

    /**
     * Adds count inside SQL rather than reading the value and writing it back, so a counter at 3
     * given 2 becomes 5 in one statement, and a negative count lowers it. column is spliced into
     * the SQL text, so only the fixed names below are passed. Returns true once both statements
     * ran and false on failure.
     */
    private fun add(sessionId: String, column: String, count: Int): Boolean = withDatabase("add to $column", false) {
        ensureRow(sessionId)
        execSQL("UPDATE $META_DATA_TABLE_NAME SET $column = $column + ? WHERE session_id = ?", arrayOf<Any>(count, sessionId))
        true
    }

    /**
     * Overwrites the column rather than adding to it. The row is ensured first so the update has a
     * row to hit.
     */
    private fun set(sessionId: String, column: String, count: Int) = withDatabase("set $column", Unit) {
        ensureRow(sessionId)
        update(META_DATA_TABLE_NAME, ContentValues().apply { put(column, count) }, "session_id = ?", arrayOf(sessionId))
        Unit
    }

    /**
     * Sets every named column to 0 in all rows, or only in sessionId's row when one is given.
     * columns must not be empty, because first() runs while building the label, outside
     * withDatabase's catch.
     */
    private fun reset(vararg columns: String, sessionId: String? = null) = withDatabase("reset ${columns.first()}", Unit) {
        val values = ContentValues().apply { columns.forEach { put(it, 0) } }
        if (sessionId == null) update(META_DATA_TABLE_NAME, values, null, null)
        else update(META_DATA_TABLE_NAME, values, "session_id = ?", arrayOf(sessionId))
        Unit
    }

    /**
     * Each of these accumulates. Only the UI traces variant returns whether the write succeeded;
     * the others drop the result.
     */
    override fun addToTracesTotalCount(sessionId: String, count: Int) { add(sessionId, "executionTracesTotalCount", count) }
    override fun addToTracesDroppedCount(sessionId: String, count: Int) { add(sessionId, "executionTracesDroppedCount", count) }
    override fun addToAppLaunchesTotalCount(sessionId: String, count: Int) { add(sessionId, "appLaunchesTotalCount", count) }
    override fun addToAppLaunchesDroppedCount(sessionId: String, count: Int) { add(sessionId, "appLaunchesDroppedCount", count) }
    override fun addToNetworkLogsTotalCount(sessionId: String, count: Int) { add(sessionId, "networkLogsTotalCount", count) }
    override fun addToNetworkLogsDroppedCount(sessionId: String, count: Int) { add(sessionId, "networkLogsDroppedCount", count) }
    override fun addToUITracesDroppedCount(sessionId: String, count: Int) { add(sessionId, "uiTracesDroppedCount", count) }
    override fun addToUITracesTotalCount(sessionId: String, count: Int): Boolean = add(sessionId, "uiTracesTotalCount", count)
    override fun addToComposeSpansTotalCount(sessionId: String, count: Int) { add(sessionId, "composeSpansTotalCount", count) }
    /**
     * The compose, web view and app flow dropped counts are stored in the columns ending in
     * RequestLimit.
     */
    override fun addToComposeSpansDroppedCount(sessionId: String, count: Int) { add(sessionId, "composeSpansDroppedCountRequestLimit", count) }
    override fun addToFragmentSpansTotalCount(sessionId: String, count: Int) { add(sessionId, "fragmentSpansTotalCount", count) }
    override fun addToFragmentSpansDroppedCount(sessionId: String, count: Int) { add(sessionId, "fragmentSpansDroppedCount", count) }
    override fun addToWebViewTracesTotalCount(sessionId: String, count: Int) { add(sessionId, "webViewTracesTotalCount", count) }
    override fun addToWebViewTracesDroppedCount(sessionId: String, count: Int) { add(sessionId, "webViewTracesDroppedCountRequestLimit", count) }

    /**
     * App flow and experiment counts are replaced, not accumulated.
     */
    override fun setAppFlowTotalCount(sessionId: String, count: Int) = set(sessionId, "appFlowTotalCount", count)
    override fun setAppFlowDroppedCount(sessionId: String, count: Int) = set(sessionId, "appFlowDroppedCountRequestLimit", count)
    override fun setExperimentsTotalCount(sessionId: String, count: Int) = set(sessionId, "experimentsTotalCount", count)

    override fun resetTracesCounts() = reset("executionTracesTotalCount", "executionTracesDroppedCount")
    override fun resetAppLaunchesCounts() = reset("appLaunchesTotalCount", "appLaunchesDroppedCount")
    /**
     * Only this overload limits the reset to one session.
     */
    override fun resetAppLaunchesCounts(sessionId: String) =
        reset("appLaunchesTotalCount", "appLaunchesDroppedCount", sessionId = sessionId)
    override fun resetExperimentsCount() = reset("experimentsTotalCount")
    override fun resetNetworkLogsCounts() = reset("networkLogsTotalCount", "networkLogsDroppedCount")
    override fun resetUITracesCounts() = reset("uiTracesTotalCount", "uiTracesDroppedCount")
    override fun resetComposeSpansCounts() = reset("composeSpansTotalCount", "composeSpansDroppedCountRequestLimit")
    override fun resetFragmentSpansCounts() = reset("fragmentSpansTotalCount", "fragmentSpansDroppedCount")
    override fun resetWebViewTracesCounts() = reset("webViewTracesTotalCount", "webViewTracesDroppedCountRequestLimit")

    /**
     * Null when the query fails, returns no cursor or finds no row for the session.
     */
    override fun getSessionMetaData(sessionId: String): SessionMetaData? = withDatabase("read", null) {
        rawQuery("SELECT * FROM $META_DATA_TABLE_NAME WHERE session_id = ?", arrayOf(sessionId))?.use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            // Reads each column listed in META_DATA_COUNTS once. getValue below throws if a name
            // is missing from that list, and the catch turns that into null.
            val counts = META_DATA_COUNTS.associateWith { cursor.getInt(cursor.getColumnIndexOrThrow(it)) }
            SessionMetaData(sessionId).apply {
                executionTracesTotalCount = counts.getValue("executionTracesTotalCount")
                executionTracesDroppedCount = counts.getValue("executionTracesDroppedCount")
                appLaunchesTotalCount = counts.getValue("appLaunchesTotalCount")
                appLaunchesDroppedCount = counts.getValue("appLaunchesDroppedCount")
                networkLogsTotalCount = counts.getValue("networkLogsTotalCount")
                networkLogsDroppedCount = counts.getValue("networkLogsDroppedCount")
                uiTracesTotalCount = counts.getValue("uiTracesTotalCount")
                uiTracesDroppedCount = counts.getValue("uiTracesDroppedCount")
                experimentsTotalCount = counts.getValue("experimentsTotalCount")
                appFlowTotalCount = counts.getValue("appFlowTotalCount")
                appFlowDroppedCountRequestLimit = counts.getValue("appFlowDroppedCountRequestLimit")
                composeSpansTotalCount = counts.getValue("composeSpansTotalCount")
                composeSpansDroppedCountRequestLimit = counts.getValue("composeSpansDroppedCountRequestLimit")
                fragmentSpansTotalCount = counts.getValue("fragmentSpansTotalCount")
                fragmentSpansDroppedCount = counts.getValue("fragmentSpansDroppedCount")
                webViewTracesTotalCount = counts.getValue("webViewTracesTotalCount")
                webViewTracesDroppedCountRequestLimit = counts.getValue("webViewTracesDroppedCountRequestLimit")
            }
        }
    }
}
