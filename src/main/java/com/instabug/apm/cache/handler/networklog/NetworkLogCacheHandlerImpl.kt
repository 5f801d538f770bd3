/*
 * Stores network logs tied to a session, adding session_id on top of the shared row mapping and
 * filing attributes under this table's name.
 */
package com.instabug.apm.cache.handler.networklog

import com.instabug.apm.di.Provider
import com.instabug.apm.model.APMNetworkLog
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.contract.apm.ApmNetworkLogEntry.TABLE_NAME

/** Network logs of APM sessions, in apm_network_log. */
internal class NetworkLogCacheHandlerImpl(databaseProvider: Provider<DatabaseManager>) :
    NetworkLogTable(databaseProvider, TABLE_NAME), NetworkLogCacheHandler {

    override fun insertNetworkLog(sessionId: String, networkLog: APMNetworkLog): Long = withDatabase("insert", -1L) {
        insert(table, null, networkLog.toValues().apply { put("session_id", sessionId) })
            .also { id -> if (id != -1L) networkLog.attributes?.let { addAttributes(id, table, it) } }
    }

    override fun getEndedNetworkLogsForSession(sessionId: String): List<APMNetworkLog> = withDatabase("read", emptyList()) {
        // Only rows that pass the ENDED_LOG check are returned; WHERE treats a NULL result of that
        // check as false.
        readLogs("session_id = ? AND $ENDED_LOG", arrayOf(sessionId))
    }

    /**
     * A null map adds nothing; each pair becomes its own attribute row.
     */
    override fun addAttributes(primaryKey: Long, tableType: String, attributes: Map<String, String>?) {
        attributes?.forEach { (key, value) -> addAttribute(primaryKey, key, value, tableType) }
    }

    /**
     * Deletes the session's rows outside its [limit] highest ids and returns how many went; other
     * sessions are untouched.
     */
    override fun trimToLimit(sessionId: String, limit: Long): Int = withDatabase("trim", 0) {
        delete(
            table, "session_id = ? AND id NOT IN (SELECT id FROM $table WHERE session_id = ? ORDER BY id DESC LIMIT ?)",
            arrayOf(sessionId, sessionId, limit.toString())
        )
    }

    override fun trimToLimit(limit: Long) {
        trimTable(limit)
    }
}
