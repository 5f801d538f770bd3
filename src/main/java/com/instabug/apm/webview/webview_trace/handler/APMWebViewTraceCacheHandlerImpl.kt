/*
 * Stores, reads and trims rows in the apm_web_view_trace table, linked to apm_ui_traces through
 * ui_trace_id. Each operation opens the database through the manager and runs inside runCatching.
 * On failure it logs the error, reports a non-fatal and returns a fallback: null for reads, -1 for
 * insert and 0 for the trims. The injected mapper and parser convert between models and rows, and
 * the overloaded constructor supplies default ones.
 */
package com.instabug.apm.webview.webview_trace.handler

import android.content.ContentValues
import android.database.Cursor

import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel
import com.instabug.apm.webview.webview_trace.model.WebViewCacheModelToCursorParser
import com.instabug.apm.webview.webview_trace.model.WebViewsCacheContentValuesMapper
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import com.instabug.library.map.Mapper
import com.instabug.library.parse.Parser

/**
 * The handler for [WebViewCacheModel]s
 * in the database.
 */
internal class APMWebViewTraceCacheHandlerImpl @JvmOverloads constructor(
    private val databaseManager: DatabaseManager,
    private val logger: Logger,
    private val modelContentValuesMapper: Mapper<Pair<WebViewCacheModel, Long>, ContentValues> = WebViewsCacheContentValuesMapper(),
    private val cursorParser: Parser<Cursor, List<WebViewCacheModel>?> = WebViewCacheModelToCursorParser()
) : APMWebViewTraceCacheHandler {

    private fun getDatabaseWrapper(): SQLiteDatabaseWrapper = databaseManager.openDatabase()
    /**
     * Reads session_id from the first row only. It returns null when the cursor is empty or lacks
     * the column, and it closes the cursor in every case.
     */
    private fun getUiTraceSessionId(cursor: Cursor): String? {
        var sessionId: String? = null
        try {
            if (cursor.moveToFirst()) {
                val sessionIdIndex = cursor.getColumnIndex("session_id")
                if (sessionIdIndex >= 0)
                    sessionId = cursor.getString(sessionIdIndex)
            }
        } finally {
            cursor.close()
        }
        return sessionId
    }

    private fun reportAndLog(throwable: Throwable) {
        logger.logSDKErrorProtected("APM WebViewTraces Database error", throwable)
        IBGDiagnostics.reportNonFatal(throwable, "APM WebViewTraces Database error")
    }

    override fun clearAll() {
        // A null where clause deletes every row of the table.
        getDatabaseWrapper().runCatching {
            delete("apm_web_view_trace", null, null)
        }.onFailure { throwable ->
            reportAndLog(throwable)
        }
    }

    override fun getSessionIdForUiTrace(uiTraceId: Long): String? {
        return getDatabaseWrapper().runCatching {
            // A null cursor gives a null result, and so does a UI trace id with no matching row.
            query(
                "apm_ui_traces",
                arrayOf("session_id"),
                "id = ?",
                arrayOf(uiTraceId.toString()),
                null,
                null,
                null
            )?.let {
                getUiTraceSessionId(it)
            }

        }.onFailure {
            logger.logSDKErrorProtected("APM WebViewTraces Database error", it)
            IBGDiagnostics.reportNonFatal(it, "APM WebViewTraces Database error")
        }.getOrNull()
    }

    override fun trim(sessionId: String, limit: Int): Int {
        getDatabaseWrapper().runCatching {
            // runCatching is inline, so this return leaves trim directly with the deleted-row
            // count; the final return 0 runs only after a failure.
            return getDatabaseWrapper().delete(
                "apm_web_view_trace", getTrimmingWhereClause(),
                arrayOf(sessionId, sessionId, limit.toString())
            )
        }.onFailure { throwable ->
            reportAndLog(throwable)
        }
        return 0
    }

    override fun trimAll(limit: Int): Int {
        getDatabaseWrapper().runCatching {
            // Keeps the limit rows with the highest ids and deletes the rest. For example, ids 1
            // to 10 with limit 3 keep 8, 9 and 10 and delete seven rows.
            val whereClause =
                "id NOT IN (SELECT id FROM apm_web_view_trace ORDER BY id DESC " +
                        " LIMIT ?)"
            val whereArgs = arrayOf(limit.toString())
            return getDatabaseWrapper().delete(
                "apm_web_view_trace", whereClause,
                whereArgs
            )
        }.onFailure { throwable ->
            reportAndLog(throwable)
        }
        return 0
    }

    override fun insert(webViewModel: WebViewCacheModel, uiTraceId: Long): Long {
        return getDatabaseWrapper().runCatching {
            // The mapper receives the model paired with its UI trace id; on failure the result
            // falls back to -1.
            insert(
                "apm_web_view_trace",
                null, modelContentValuesMapper.map(webViewModel to uiTraceId)
            )
        }.onFailure { throwable ->
            reportAndLog(throwable)
        }.getOrNull() ?: -1L
    }

    override fun retrieve(uiTraceId: Long): List<WebViewCacheModel>? {
        return getDatabaseWrapper().runCatching {
            // A null column list selects all columns, and use closes the cursor once the parser
            // has built the list.
            query(
                "apm_web_view_trace",
                null,
                "ui_trace_id = ?",
                arrayOf(uiTraceId.toString()), null, null, null
            ).use(cursorParser::parse)
        }.onFailure { throwable ->
            reportAndLog(throwable)
        }.getOrNull()
    }

    /**
     * The three placeholders bind, in order, the session id twice and then the limit. A row of the
     * session's UI traces is deleted unless it is among that session's limit newest rows by id.
     * For example, rows 4, 7 and 9 in the session with limit 2 delete only row 4, and rows of
     * other sessions stay untouched.
     */
    private fun getTrimmingWhereClause(): String =
        buildString {
            append("ui_trace_id IN")
            append(
                " (SELECT id FROM apm_ui_traces " +
                        "WHERE session_id = ? )"
            )
            append(" AND ")
            append("id NOT IN")
            append(
                " (SELECT apm_web_view_trace.id FROM " +
                        "apm_web_view_trace INNER JOIN apm_ui_traces" +
                        " ON apm_web_view_trace.ui_trace_id = apm_ui_traces.id" +
                        " WHERE apm_ui_traces.session_id = ? " +
                        "ORDER BY apm_web_view_trace.id DESC " +
                        " LIMIT ?)"
                )
        }
}
