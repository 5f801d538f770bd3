/*
 * Stores fragment spans tagged with the current app launch's span id, so rows saved before a
 * session exists can later be matched to that launch. A span saved with a null session is
 * dangling. Migration gives this launch's dangling rows the session, and the drop deletes dangling
 * rows whose launch id differs. Reads return only id and name, and every call sends failures to
 * the logger and returns a fallback.
 */
package com.instabug.apm.cache.handler.fragments

import android.content.ContentValues
import com.instabug.apm.cache.model.FragmentSpansCacheModel
import com.instabug.apm.fragment.model.FragmentSpans
import com.instabug.apm.logger.internal.Logger
import com.instabug.library.SpanIDProvider
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import com.instabug.library.internal.storage.cache.db.contract.apm.ApmFragmentSpansEntry.TABLE_NAME

/** Fragment spans in apm_fragment_spans, tagged with the app launch that captured them. */
internal class FragmentSpansCacheHandlerImpl(
    private val logger: Logger,
    private val databaseManager: DatabaseManager,
    private val appLaunchIdProvider: SpanIDProvider
) : FragmentSpansCacheHandler {

    private fun <T> withDatabase(action: String, fallback: T, block: SQLiteDatabaseWrapper.() -> T): T =
        runCatching { databaseManager.openDatabase().block() }
            .onFailure { logger.logSDKErrorProtected("APM fragment spans: couldn't $action", it) }
            .getOrDefault(fallback)

    /**
     * Returns the insert's row id, or null if the database call threw.
     */
    override fun saveFragment(fragmentSpans: FragmentSpans): Long? = withDatabase("save", null) {
        insert(TABLE_NAME, null, ContentValues().apply {
            put("name", fragmentSpans.name)
            put("session_id", fragmentSpans.sessionId)
            // spanId is read on each call, so all spans saved during one launch share the same
            // value.
            put("app_launch_id", appLaunchIdProvider.spanId)
        })
    }

    /**
     * Unlike the whole-table trim, a failure here gives null rather than 0.
     */
    override fun trimToLimit(sessionId: String, limit: Int): Int? = withDatabase("trim", null) {
        delete(
            TABLE_NAME, "session_id = ? AND id NOT IN (SELECT id FROM $TABLE_NAME WHERE session_id = ? ORDER BY id DESC LIMIT ?)",
            arrayOf(sessionId, sessionId, limit.toString())
        )
    }

    override fun trimToLimit(limit: Int) {
        withDatabase("trim", 0) {
            // Keeps the [limit] highest ids across all sessions and dangling rows together.
            delete(TABLE_NAME, "id NOT IN (SELECT id FROM $TABLE_NAME ORDER BY id DESC LIMIT ?)", arrayOf(limit.toString()))
        }
    }

    override fun getFragmentsForSession(sessionId: String): List<FragmentSpansCacheModel> = withDatabase("read", emptyList()) {
        // Columns 0 and 1 follow the SELECT order; the session id is filled in from the argument.
        rawQuery("SELECT id, name FROM $TABLE_NAME WHERE session_id = ? ORDER BY id", arrayOf(sessionId))?.use { cursor ->
            buildList { while (cursor.moveToNext()) add(FragmentSpansCacheModel(cursor.getLong(0), cursor.getString(1), sessionId)) }
        }.orEmpty()
    }

    override fun clearAll() {
        withDatabase("clear", 0) { delete(TABLE_NAME, null, null) }
    }

    override fun dropInvalidDanglingOccurrences() {
        withDatabase("drop dangling", 0) {
            delete(TABLE_NAME, "session_id IS NULL AND app_launch_id != ?", arrayOf(appLaunchIdProvider.spanId))
        }
    }

    override fun migrateDanglingOccurrencesIfPossible(sessionId: String): Int = withDatabase("migrate", 0) {
        // Returns the number of rows updated; rows from other launches stay dangling.
        update(
            TABLE_NAME, ContentValues().apply { put("session_id", sessionId) },
            "session_id IS NULL AND app_launch_id = ?", arrayOf(appLaunchIdProvider.spanId)
        )
    }
}
