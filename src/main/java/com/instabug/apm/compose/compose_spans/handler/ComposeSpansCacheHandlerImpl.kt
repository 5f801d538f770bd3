/*
 * Stores compose spans in the apm_compose_spans table through the database manager and keeps that
 * table bounded. Every operation opens the database through getDatabaseWrapper and runs inside
 * runCatching, so failures do not escape. Instead they are logged and reported as non-fatal
 * through reportAndLog, and the methods return a fallback of -1, null or 0. On insert, the
 * injected mapper converts a model and session id pair to ContentValues; on retrieve, the cursor
 * parser turns rows back into models.
 */
package com.instabug.apm.compose.compose_spans.handler

import android.content.ContentValues
import android.database.Cursor
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.logger.internal.Logger
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import com.instabug.library.map.Mapper
import com.instabug.library.parse.Parser

internal class ComposeSpansCacheHandlerImpl(
    private val databaseManager: DatabaseManager,
    private val modelContentValuesMapper: Mapper<Pair<ComposeSpansCacheModel, String>, ContentValues>,
    private val cursorParser: Parser<Cursor, List<ComposeSpansCacheModel>?>,
    private val logger: Logger
) : ComposeSpansCacheHandler {

    private fun getDatabaseWrapper(): SQLiteDatabaseWrapper {
        return databaseManager.openDatabase()
    }

    override fun clearAll() {
        runCatching {
            getDatabaseWrapper().delete("apm_compose_spans", null, null)
        }.onFailure {
            reportAndLog(it)
        }
    }

    /**
     * Only the three segmentation columns are zeroed, and for every row, since no where clause is
     * given. The span rows themselves remain.
     */
    override fun clearScreenLoadingSegmentationData() {
        runCatching {
            val values = ContentValues()
            values.put("show_as_screen", 0)
            values.put("start_timestamp_micros", 0)
            values.put("duration_micros", 0)
            getDatabaseWrapper().update("apm_compose_spans", values, null, null)
        }.onFailure {
            reportAndLog(it)
        }
    }

    override fun insert(
        model: ComposeSpansCacheModel,
        sessionId: String
    ): Long {
        // getOrNull turns any failure into null, which the elvis maps to -1. The span handler
        // checks for that value before counting the span.
        return runCatching {
            getDatabaseWrapper().insert(
                "apm_compose_spans",
                null,
                modelContentValuesMapper.map(model to sessionId)
            )
        }.onFailure {
            reportAndLog(it)
        }.getOrNull() ?: -1
    }

    override fun retrieve(sessionId: String): List<ComposeSpansCacheModel>? {
        return runCatching {
            val cursor = getDatabaseWrapper().query(
                "apm_compose_spans",
                null,
                "session_id = ?",
                arrayOf(sessionId),
                null,
                null,
                null
            )
            // The cursor is closed in finally so it is released even when parsing throws. That
            // exception is then caught by the outer runCatching, and the method returns null.
            try {
                cursorParser.parse(cursor)
            } finally {
                cursor?.close()
            }
        }.onFailure { reportAndLog(it) }.getOrNull()
    }

    /**
     * Keeps the session's newest limit spans, judging age by descending span_id, and deletes the
     * rest. The session id is bound twice, once for the outer filter and once for the subquery.
     * For example, with limit 200 and 250 rows for the session, the 50 lowest span_ids are deleted
     * and 50 is returned.
     */
    override fun trim(sessionId: String, limit: Int): Int {
        return runCatching {
            val args = Array(3) { "" }
            args[0] = sessionId
            args[1] = sessionId
            args[2] = limit.toString()
            getDatabaseWrapper().delete(
                "apm_compose_spans",
                "session_id = ? AND span_id NOT IN" +
                    " (SELECT span_id FROM apm_compose_spans" +
                    " WHERE session_id = ?" +
                    " ORDER BY span_id DESC " +
                    " LIMIT ?)",
                args
            )
        }.onFailure { reportAndLog(it) }.getOrNull() ?: 0
    }

    /**
     * Uses the same ordering as trim but across all sessions. With limit 1000, only the 1000
     * highest span_ids in the whole table survive. The deleted count is not returned.
     */
    override fun trimAll(limit: Int) {
        runCatching {
            val args = Array(1) { "" }
            args[0] = limit.toString()
            getDatabaseWrapper().delete(
                "apm_compose_spans",
                "span_id NOT IN" +
                    " (SELECT span_id FROM apm_compose_spans" +
                    " ORDER BY span_id DESC " +
                    " LIMIT ?)",
                args
            )
        }.onFailure { reportAndLog(it) }
    }

    private fun reportAndLog(th: Throwable) {
        logger.logSDKErrorProtected("ComposeSpans Database error", th)
        IBGDiagnostics.reportNonFatal(th, "ComposeSpans Database error")
    }
}
