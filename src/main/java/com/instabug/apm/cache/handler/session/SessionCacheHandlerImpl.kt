/*
 * Stores APM sessions in one table and moves each one through the sync statuses declared at the
 * bottom. Each session is keyed by a random session id and linked to a core session id. Every
 * operation goes through withDatabase. Reads share query and toSessions, which return rows in
 * rowid order, and getNextSession and getPreviousSession rely on that order to step between
 * neighbouring sessions.
 */
package com.instabug.apm.cache.handler.session

import android.content.ContentValues
import android.database.Cursor
import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.logger.internal.Logger
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import com.instabug.library.internal.storage.cache.db.contract.apm.ApmSessionEntry.TABLE_NAME
import com.instabug.library.internal.storage.cache.dbv2.joinToArgs
import com.instabug.library.internal.utils.stability.handler.exception.ExceptionHandler
import com.instabug.library.model.common.Session
import java.util.UUID

/**
 * APM sessions in apm_session_table. A session is running while its sync status is
 * [SYNC_STATUS_RUNNING]; once ended it is [SYNC_STATUS_READY] to be sent, then [SYNC_STATUS_SYNCED].
 */
class SessionCacheHandlerImpl(
    private val exceptionHandler: ExceptionHandler,
    private val logger: Logger
) : SessionCacheHandler {

    /**
     * Opens the shared database through DatabaseManager and runs block on it inside
     * exceptionHandler.executeAndGet, handing fallback to that call. Each public method names the
     * value it wants back, such as null, 0 or an empty list.
     */
    private fun <T> withDatabase(fallback: T, block: SQLiteDatabaseWrapper.() -> T): T =
        exceptionHandler.executeAndGet({ DatabaseManager.getInstance().openDatabase().block() }, fallback)

    /**
     * where and args are bound together, and suffix is appended after ORDER BY rowid, so "DESC
     * LIMIT 1" reverses the order and keeps one row. A null cursor gives an empty list, and use
     * closes the cursor after reading.
     */
    private fun SQLiteDatabaseWrapper.query(where: String, args: Array<String>, suffix: String = ""): List<SessionCacheModel> =
        rawQuery("SELECT * FROM $TABLE_NAME WHERE $where ORDER BY rowid $suffix", args)?.use { it.toSessions() }.orEmpty()

    /**
     * Reads every remaining row into a SessionCacheModel. getColumnIndexOrThrow throws on a
     * missing column, which aborts the whole read.
     */
    private fun Cursor.toSessions(): List<SessionCacheModel> = buildList {
        while (moveToNext()) {
            fun text(name: String) = getString(getColumnIndexOrThrow(name))
            fun long(name: String) = getLong(getColumnIndexOrThrow(name))
            add(
                SessionCacheModel(
                    text("session_id"), text("core_session_id"), text("os"), text("app_version"), text("uuid"),
                    long("duration"), long("start_time_micros"), long("start_nano_time"), text("core_session_version"),
                    long("termination_code").toInt(), long("sync_status").toInt()
                )
            )
        }
    }

    /**
     * Creates the model with a fresh random id and stores it as running without writing a duration
     * or termination code. Returns the model only when insert did not report -1.
     */
    override fun insert(session: Session): SessionCacheModel? = withDatabase(null) {
        val model = SessionCacheModel(UUID.randomUUID().toString(), session)
        val values = ContentValues().apply {
            put("session_id", model.id)
            put("core_session_id", model.coreId)
            put("core_session_version", model.version)
            put("os", model.os)
            put("app_version", model.appVersion)
            put("uuid", model.uuid)
            put("start_time_micros", model.startTimestampMicros)
            put("start_nano_time", model.startNanoTime)
            put("sync_status", SYNC_STATUS_RUNNING)
        }
        model.takeIf { insert(TABLE_NAME, null, values) != -1L }
            ?.also { logger.logSDKProtected("APM session ${it.id} started for core session ${it.coreId}") }
    }

    override fun getReadyToBeSentSessions(): List<SessionCacheModel> =
        withDatabase(emptyList()) { query("sync_status = ?", arrayOf(SYNC_STATUS_READY.toString())) }

    /**
     * An empty list returns before the database is opened; the ids go in as bind arguments.
     */
    override fun changeSessionSyncStatus(sessionIds: List<String>, newSyncStatus: Int) {
        if (sessionIds.isEmpty()) return
        withDatabase(Unit) {
            update(TABLE_NAME, ContentValues().apply { put("sync_status", newSyncStatus) },
                "session_id IN ${sessionIds.joinToArgs()}", sessionIds.toTypedArray())
            Unit
        }
    }

    /**
     * Keeps the newest maxRows rows by rowid, deletes the rest and returns how many went. With
     * rows 1 to 10 and maxRows 3, rows 1 to 7 are deleted, and maxRows 0 deletes every row.
     */
    override fun trimSessions(maxRows: Int): Int = withDatabase(0) {
        delete(TABLE_NAME, "rowid NOT IN (SELECT rowid FROM $TABLE_NAME ORDER BY rowid DESC LIMIT ?)", arrayOf(maxRows.toString()))
    }

    /**
     * Ends a session by writing its duration and termination code and marking it ready, which is
     * the status getReadyToBeSentSessions selects. Returns the number of rows changed.
     */
    override fun updateEndReason(sessionId: String, duration: Long, endReason: Int): Int = withDatabase(0) {
        val values = ContentValues().apply {
            put("duration", duration)
            put("termination_code", endReason)
            put("sync_status", SYNC_STATUS_READY)
        }
        update(TABLE_NAME, values, "session_id = ?", arrayOf(sessionId))
    }

    /**
     * Unlike updateEndReason, this leaves sync_status as it is.
     */
    override fun update(session: SessionCacheModel): Int = withDatabase(0) {
        val values = ContentValues().apply {
            put("duration", session.duration)
            put("termination_code", session.terminationStatusCode)
        }
        update(TABLE_NAME, values, "session_id = ?", arrayOf(session.id))
    }

    override fun queryByCoreIds(ids: List<String>): List<SessionCacheModel> =
        if (ids.isEmpty()) emptyList()
        else withDatabase(emptyList()) { query("core_session_id IN ${ids.joinToArgs()}", ids.toTypedArray()) }

    override fun deleteByCoreIds(ids: List<String>) {
        if (ids.isEmpty()) return
        withDatabase(Unit) { delete(TABLE_NAME, "core_session_id IN ${ids.joinToArgs()}", ids.toTypedArray()); Unit }
    }

    override fun deleteSessionsBySyncStatus(syncStatus: Int) {
        withDatabase(Unit) { delete(TABLE_NAME, "sync_status = ?", arrayOf(syncStatus.toString())); Unit }
    }

    /**
     * The subquery finds the given session's rowid. An unknown id makes it NULL, so the comparison
     * matches nothing and the result is null.
     */
    override fun getNextSession(sessionId: String): SessionCacheModel? = withDatabase(null) {
        query("rowid > (SELECT rowid FROM $TABLE_NAME WHERE session_id = ?)", arrayOf(sessionId), "LIMIT 1").firstOrNull()
    }

    override fun getPreviousSession(sessionId: String): SessionCacheModel? = withDatabase(null) {
        query("rowid < (SELECT rowid FROM $TABLE_NAME WHERE session_id = ?)", arrayOf(sessionId), "DESC LIMIT 1").firstOrNull()
    }

    companion object {
        const val SYNC_STATUS_RUNNING = -1
        const val SYNC_STATUS_READY = 0
        const val SYNC_STATUS_SYNCED = 1
    }
}
