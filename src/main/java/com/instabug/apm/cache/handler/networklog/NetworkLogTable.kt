/*
 * Shared row logic for the two network log tables: the subclass passes the table name, and every
 * read, write, trim and column clear runs on that table. Logs map to rows column by column, with
 * booleans stored as 1 or 0 and nullable numbers kept as NULL. Attributes live in a separate table
 * keyed by log id and table name, so the same id in the two log tables never mixes attributes.
 * Each call opens the database through the provider inside withDatabase.
 */
package com.instabug.apm.cache.handler.networklog

import android.content.ContentValues
import android.database.Cursor
import com.instabug.apm.di.Provider
import com.instabug.apm.model.APMNetworkLog
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import com.instabug.library.internal.storage.cache.db.contract.apm.ApmNetworkLogEntry.ATTRIBUTE_TABLE_NAME

/** Network log rows of one table (a session's or the dangling one) and their attributes. */
internal open class NetworkLogTable(private val databaseProvider: Provider<DatabaseManager>, protected val table: String) {

    /**
     * The provider is invoked on every call; any throw is reported as a non-fatal and the fallback
     * is returned instead.
     */
    protected fun <T> withDatabase(action: String, fallback: T, block: SQLiteDatabaseWrapper.() -> T): T =
        runCatching { databaseProvider().openDatabase().block() }
            .onFailure { IBGDiagnostics.reportNonFatal(it, "APM network logs: couldn't $action") }
            .getOrDefault(fallback)

    /**
     * Sets neither id nor session_id: inserts get a new id, and the session subclass adds
     * session_id itself.
     */
    protected fun APMNetworkLog.toValues() = ContentValues().apply {
        put("method", method); put("url", url); put("radio", radio); put("carrier", carrier)
        put("errorMessage", errorMessage); put("grpcMethodName", grpcMethodName)
        put("latencySpansJsonString", latencySpansJsonString); put("requestBody", requestBody)
        put("requestContentType", requestContentType); put("requestHeaders", requestHeaders)
        put("responseBody", responseBody); put("responseContentType", responseContentType)
        put("responseHeaders", responseHeaders); put("graphQlQueryName", graphQlQueryName)
        put("serverSideErrorMessage", serverSideErrorMessage); put("externalTraceId", externalTraceId)
        put("generatedW3CPid", generatedW3CPid); put("syncableGeneratedW3CTraceId", syncableGeneratedW3CTraceId)
        put("syncableCapturedW3CTraceId", syncableCapturedW3CTraceId)
        put("responseCode", responseCode); put("clientErrorCode", clientErrorCode)
        put("requestBodySize", requestBodySize); put("responseBodySize", responseBodySize)
        put("totalDuration", totalDuration); put("executedInBackground", executedInBackground)
        put("startTime", startTime); put("modified", isModified)
        put("externalTraceStartTimestampMillis", externalTraceStartTimestampMillis)
        put("w3CTraceIdCaptured", isW3CTraceIdCaptured); put("generatedW3CTimestampSeconds", generatedW3CTimestampSeconds)
    }

    private fun Cursor.toLog() = APMNetworkLog().also { log ->
        fun text(name: String) = getString(getColumnIndexOrThrow(name))
        // Returns null for a NULL column, so nullable fields keep the null while the others take a
        // default: a missing id becomes -1, and codes, sizes and duration become 0.
        fun long(name: String) = getColumnIndexOrThrow(name).let { if (isNull(it)) null else getLong(it) }
        log.id = long("id") ?: -1
        log.method = text("method"); log.url = text("url"); log.radio = text("radio"); log.carrier = text("carrier")
        log.errorMessage = text("errorMessage"); log.grpcMethodName = text("grpcMethodName")
        log.latencySpansJsonString = text("latencySpansJsonString"); log.requestBody = text("requestBody")
        log.requestContentType = text("requestContentType"); log.requestHeaders = text("requestHeaders")
        log.responseBody = text("responseBody"); log.responseContentType = text("responseContentType")
        log.responseHeaders = text("responseHeaders"); log.graphQlQueryName = text("graphQlQueryName")
        log.serverSideErrorMessage = text("serverSideErrorMessage"); log.externalTraceId = text("externalTraceId")
        log.generatedW3CPid = text("generatedW3CPid"); log.syncableGeneratedW3CTraceId = text("syncableGeneratedW3CTraceId")
        log.syncableCapturedW3CTraceId = text("syncableCapturedW3CTraceId")
        log.responseCode = long("responseCode")?.toInt() ?: 0; log.clientErrorCode = long("clientErrorCode")?.toInt() ?: 0
        log.requestBodySize = long("requestBodySize") ?: 0; log.responseBodySize = long("responseBodySize") ?: 0
        // Boolean columns read as true only when the stored value is 1; a NULL becomes false here,
        // but isW3CTraceIdCaptured stays null.
        log.totalDuration = long("totalDuration") ?: 0; log.executedInBackground = long("executedInBackground") == 1L
        log.startTime = long("startTime"); log.isModified = long("modified") == 1L
        log.externalTraceStartTimestampMillis = long("externalTraceStartTimestampMillis")
        log.isW3CTraceIdCaptured = long("w3CTraceIdCaptured")?.let { it == 1L }
        log.generatedW3CTimestampSeconds = long("generatedW3CTimestampSeconds")
        // Each log runs its own attributes query; an empty map, including one from a failed read,
        // is stored as null.
        log.attributes = getTraceAttributes(log.id).takeIf { it.isNotEmpty() }
    }

    /**
     * A null where gives no WHERE clause, and suffix lands after ORDER BY id, so readLogs(null,
     * null, "LIMIT 5") returns the five lowest ids.
     */
    protected fun SQLiteDatabaseWrapper.readLogs(where: String?, args: Array<String>?, suffix: String = ""): List<APMNetworkLog> =
        rawQuery("SELECT * FROM $table${where?.let { " WHERE $it" }.orEmpty()} ORDER BY id $suffix", args)
            ?.use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toLog()) } }.orEmpty()

    fun updateNetworkLog(networkLog: APMNetworkLog) {
        // Rewrites every mapped column of the row matching the model's id; null fields in the
        // model are written as NULL.
        withDatabase("update", 0) { update(table, networkLog.toValues(), "id = ?", arrayOf(networkLog.id.toString())) }
    }

    fun getTraceAttributes(id: Long): Map<String, String> = withDatabase("read attributes", emptyMap()) {
        // Only attributes whose table_type equals this table are returned; for a duplicate key,
        // the last value read wins.
        rawQuery("SELECT key, value FROM $ATTRIBUTE_TABLE_NAME WHERE log_id = ? AND table_type = ?", arrayOf(id.toString(), table))
            ?.use { cursor -> buildMap { while (cursor.moveToNext()) put(cursor.getString(0), cursor.getString(1)) } }.orEmpty()
    }

    fun addAttribute(primaryKey: Long, attributeKey: String, attributeValue: String?, tableType: String) {
        withDatabase("add attribute", -1L) {
            // The row is filed under whatever tableType the caller passes; the subclasses pass
            // their own table name, which getTraceAttributes filters on.
            insert(ATTRIBUTE_TABLE_NAME, null, ContentValues().apply {
                put("log_id", primaryKey); put("table_type", tableType); put("key", attributeKey); put("value", attributeValue)
            })
        }
    }

    /** Keeps the newest [limit] rows of the table; gives how many were dropped. */
    fun trimTable(limit: Long): Int = withDatabase("trim", 0) {
        // With ids 1 to 8 and a limit of 5, the subquery keeps 8 down to 4, so ids 1 to 3 are
        // deleted and 3 is returned.
        delete(table, "id NOT IN (SELECT id FROM $table ORDER BY id DESC LIMIT ?)", arrayOf(limit.toString()))
    }

    /** Drops the logs that never ended (their process died while they ran). */
    fun cleanUp() {
        // IS NOT 1 also matches rows where the check yields NULL, for example when all three
        // columns are NULL, so those rows are deleted as well.
        withDatabase("clean up", 0) { delete(table, "$ENDED_LOG IS NOT 1", null) }
    }

    fun removeAll() {
        withDatabase("remove all", 0) {
            // This table's attributes are removed first, then every log row; if the second delete
            // fails, the first stays done.
            delete(ATTRIBUTE_TABLE_NAME, "table_type = ?", arrayOf(table))
            delete(table, null, null)
        }
    }

    private fun clear(vararg columns: String) {
        withDatabase("clear ${columns.first()}", 0) {
            // Sets the columns to NULL in every row of the table; the log label uses the first
            // column name, so at least one column must be given.
            update(table, ContentValues().apply { columns.forEach { putNull(it) } }, null, null)
        }
    }

    /**
     * Each clear groups columns that belong together, for example the captured trace id and its
     * captured flag.
     */
    fun clearCapturedW3CExternalTraceIdCache() = clear("syncableCapturedW3CTraceId", "w3CTraceIdCaptured")
    fun clearGeneratedW3CExternalTraceIdCache() = clear("syncableGeneratedW3CTraceId", "generatedW3CPid", "generatedW3CTimestampSeconds")
    fun clearNetworkSpansData() = clear("latencySpansJsonString")
    fun clearW3CExternalTraceIdCache() = clear("externalTraceId", "externalTraceStartTimestampMillis")
    fun removeGrpcData() = clear("grpcMethodName")
    fun removeGraphQlData() = clear("graphQlQueryName", "serverSideErrorMessage")

    protected companion object {
        /** A log ended once it got a duration, a response or an error. */
        const val ENDED_LOG = "(totalDuration > 0 OR responseCode > 0 OR errorMessage IS NOT NULL)"
    }
}
