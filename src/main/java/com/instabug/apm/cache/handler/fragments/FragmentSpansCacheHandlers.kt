package com.instabug.apm.cache.handler.fragments

import android.content.ContentValues
import com.instabug.apm.cache.model.FragmentSpansCacheModel
import com.instabug.apm.cache.model.FragmentSpansEventCacheModel
import com.instabug.apm.fragment.model.FragmentSpans
import com.instabug.apm.fragment.model.FragmentSpansEvent
import com.instabug.apm.logger.internal.Logger
import com.instabug.library.SpanIDProvider
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import com.instabug.library.internal.storage.cache.db.contract.apm.ApmUiTraceEntry.FRAGMENT_EVENTS_TABLE_NAME
import com.instabug.library.internal.storage.cache.db.contract.apm.ApmUiTraceEntry.FRAGMENT_SPANS_TABLE_NAME

internal interface FragmentSpansCacheHandler {
    fun saveFragment(fragmentSpans: FragmentSpans): Long
    fun getFragmentsForSession(sessionId: String): List<FragmentSpansCacheModel>
    fun trimToLimit(sessionId: String, limit: Int): Int?
    fun trimToLimit(limit: Int)
    fun clearAll()
    fun dropInvalidDanglingOccurrences()
    fun migrateDanglingOccurrencesIfPossible(sessionId: String): Int
}

internal interface FragmentSpansEventsCacheHandler {
    fun saveEvents(events: List<FragmentSpansEvent>, fragmentId: Long)
    fun getEventsForFragment(fragmentId: Long): List<FragmentSpansEventCacheModel>
}

private fun <T> DatabaseManager.withDb(action: String, fallback: T, block: SQLiteDatabaseWrapper.() -> T): T =
    runCatching { openDatabase().block() }
        .onFailure { IBGDiagnostics.reportNonFatal(it, "APM fragment spans: couldn't $action") }
        .getOrDefault(fallback)

/**
 * Fragment spans in apm_fragment_spans. A span saved before its APM session exists is dangling: it
 * keeps the app launch it came from and joins the next session of that launch.
 */
internal class FragmentSpansCacheHandlerImpl(
    private val logger: Logger,
    private val databaseManager: DatabaseManager,
    private val appLaunchIdProvider: SpanIDProvider,
) : FragmentSpansCacheHandler {

    override fun saveFragment(fragmentSpans: FragmentSpans): Long = databaseManager.withDb("save", -1L) {
        insert(FRAGMENT_SPANS_TABLE_NAME, null, ContentValues().apply {
            put("name", fragmentSpans.name)
            put("session_id", fragmentSpans.sessionId)
            if (fragmentSpans.sessionId == null) put("app_launch_id", appLaunchIdProvider.spanId)
        })
    }

    override fun getFragmentsForSession(sessionId: String): List<FragmentSpansCacheModel> = databaseManager.withDb("read", emptyList()) {
        rawQuery("SELECT id, name FROM $FRAGMENT_SPANS_TABLE_NAME WHERE session_id = ? ORDER BY id", arrayOf(sessionId))?.use { c ->
            buildList {
                while (c.moveToNext()) add(FragmentSpansCacheModel(c.getLong(0), c.getString(1), sessionId.toLongOrNull() ?: 0L))
            }
        }.orEmpty()
    }

    override fun trimToLimit(sessionId: String, limit: Int): Int? = databaseManager.withDb("trim", null) {
        delete(
            FRAGMENT_SPANS_TABLE_NAME,
            "session_id = ? AND id NOT IN (SELECT id FROM $FRAGMENT_SPANS_TABLE_NAME WHERE session_id = ? ORDER BY id DESC LIMIT ?)",
            arrayOf(sessionId, sessionId, limit.toString())
        )
    }

    override fun trimToLimit(limit: Int) {
        databaseManager.withDb("trim", 0) {
            delete(FRAGMENT_SPANS_TABLE_NAME, "id NOT IN (SELECT id FROM $FRAGMENT_SPANS_TABLE_NAME ORDER BY id DESC LIMIT ?)", arrayOf(limit.toString()))
        }
    }

    override fun clearAll() {
        databaseManager.withDb("clear", 0) { delete(FRAGMENT_SPANS_TABLE_NAME, null, null) }
    }

    override fun dropInvalidDanglingOccurrences() {
        databaseManager.withDb("drop dangling", 0) {
            delete(FRAGMENT_SPANS_TABLE_NAME, "session_id IS NULL AND app_launch_id IS NOT ?", arrayOf(appLaunchIdProvider.spanId))
        }
    }

    override fun migrateDanglingOccurrencesIfPossible(sessionId: String): Int = databaseManager.withDb("migrate", 0) {
        update(
            FRAGMENT_SPANS_TABLE_NAME,
            ContentValues().apply { put("session_id", sessionId) },
            "session_id IS NULL AND app_launch_id = ?",
            arrayOf(appLaunchIdProvider.spanId)
        )
    }.also { if (it > 0) logger.d("Fragment spans moved to session $sessionId: $it") }
}

/** The stages of each fragment span, in apm_fragment_spans_events. */
internal class FragmentSpansEventsCacheHandlerImpl : FragmentSpansEventsCacheHandler {

    private fun <T> db(action: String, fallback: T, block: SQLiteDatabaseWrapper.() -> T): T =
        runCatching { DatabaseManager.getInstance() }.getOrNull()?.withDb(action, fallback, block) ?: fallback

    override fun saveEvents(events: List<FragmentSpansEvent>, fragmentId: Long) {
        db("save events", Unit) {
            events.forEach { event ->
                insert(FRAGMENT_EVENTS_TABLE_NAME, null, ContentValues().apply {
                    put("fragment_id", fragmentId)
                    put("name", event.name)
                    put("start_time", event.startTime)
                    put("duration", event.duration)
                })
            }
        }
    }

    override fun getEventsForFragment(fragmentId: Long): List<FragmentSpansEventCacheModel> = db("read events", emptyList()) {
        rawQuery(
            "SELECT id, name, start_time, duration FROM $FRAGMENT_EVENTS_TABLE_NAME WHERE fragment_id = ? ORDER BY id",
            arrayOf(fragmentId.toString())
        )?.use { c ->
            buildList {
                while (c.moveToNext()) add(FragmentSpansEventCacheModel(c.getLong(0), c.getString(1), c.getLong(2), c.getLong(3), fragmentId))
            }
        }.orEmpty()
    }
}
