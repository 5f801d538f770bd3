/*
 * Keeps network logs that have no session in their own table, filing their attributes under this
 * table's name. Reads take the oldest rows first. deleteNetworkLogsByLimit removes the oldest
 * rows, while trimToLimit keeps the newest.
 */
package com.instabug.apm.cache.handler.networklog

import com.instabug.apm.di.Provider
import com.instabug.apm.model.APMNetworkLog
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.contract.apm.ApmNetworkLogEntry.DANGLING_TABLE_NAME

/** Network logs captured while no APM session ran, in apm_dangling_network_log, oldest first. */
internal class DanglingNetworkLogCacheHandlerImpl(databaseProvider: Provider<DatabaseManager>) :
    NetworkLogTable(databaseProvider, DANGLING_TABLE_NAME), DanglingNetworkLogCacheHandler {

    /**
     * Attributes are added one by one, and only when the insert gave a real row id.
     */
    override fun insertNetworkLog(networkLog: APMNetworkLog): Long = withDatabase("insert", -1L) {
        insert(table, null, networkLog.toValues())
            .also { id -> if (id != -1L) networkLog.attributes?.forEach { (key, value) -> addAttribute(id, key, value, table) } }
    }

    override fun getNetworkLogsByLimit(limit: Long): List<APMNetworkLog> = withDatabase("read", emptyList()) {
        readLogs(null, null, "LIMIT $limit")
    }

    override fun deleteNetworkLogsByLimit(sessionsLimit: Int) {
        withDatabase("delete", 0) {
            // Removes the [sessionsLimit] lowest ids; with ids 1 to 10 and a value of 3, rows 1 to
            // 3 go.
            delete(table, "id IN (SELECT id FROM $table ORDER BY id LIMIT ?)", arrayOf(sessionsLimit.toString()))
        }
    }

    override fun trimToLimit(limit: Long) {
        trimTable(limit)
    }
}
