/*
 * Builds the SQL for APM network logs from two column-name arrays. The session table and the
 * dangling table share the same columns. Attributes of both sit in one table that holds a log id
 * and a table_type.
 */
package com.instabug.library.internal.storage.cache.db.contract.apm;

/**
 * Network logs of APM sessions (apm_network_log), logs captured outside any session
 * (apm_dangling_network_log) and the attributes of both (apm_network_log_attribute, told apart by
 * table_type). The logs' columns are named as APMNetworkLog's fields.
 */
public final class ApmNetworkLogEntry {

    public static final String TABLE_NAME = "apm_network_log";
    public static final String DANGLING_TABLE_NAME = "apm_dangling_network_log";
    public static final String ATTRIBUTE_TABLE_NAME = "apm_network_log_attribute";

    /**
     * A name added here becomes a column only in newly created tables, as IF NOT EXISTS keeps an
     * existing table unchanged.
     */
    public static final String[] TEXT_COLUMNS = {
            "method", "url", "radio", "carrier", "errorMessage", "grpcMethodName", "latencySpansJsonString",
            "requestBody", "requestContentType", "requestHeaders", "responseBody", "responseContentType",
            "responseHeaders", "graphQlQueryName", "serverSideErrorMessage", "externalTraceId", "generatedW3CPid",
            "syncableGeneratedW3CTraceId", "syncableCapturedW3CTraceId"};

    public static final String[] INTEGER_COLUMNS = {
            "responseCode", "clientErrorCode", "requestBodySize", "responseBodySize", "totalDuration",
            "executedInBackground", "startTime", "modified", "externalTraceStartTimestampMillis",
            "w3CTraceIdCaptured", "generatedW3CTimestampSeconds"};

    private static String columns() {
        // With TEXT_COLUMNS {a, b} and INTEGER_COLUMNS {c}, this gives "a TEXT, b TEXT, c
        // INTEGER": join puts the type between items and the appended suffix types the last item
        // of each array. Both arrays must be non-empty for the SQL to be valid.
        return String.join(" TEXT, ", TEXT_COLUMNS) + " TEXT, " + String.join(" INTEGER, ", INTEGER_COLUMNS) + " INTEGER";
    }

    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " session_id TEXT REFERENCES " + ApmSessionEntry.TABLE_NAME + "(session_id) ON DELETE CASCADE, "
            + columns() + ")";

    /**
     * Same columns but no session_id, so these rows aren't removed when a session is deleted.
     */
    public static final String CREATE_DANGLING_TABLE = "CREATE TABLE IF NOT EXISTS " + DANGLING_TABLE_NAME + " ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, " + columns() + ")";

    /**
     * log_id has no REFERENCES, so deleting a log doesn't remove its attributes; table_type tells
     * which log table the id points into.
     */
    public static final String CREATE_ATTRIBUTE_TABLE = "CREATE TABLE IF NOT EXISTS " + ATTRIBUTE_TABLE_NAME + " ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, log_id INTEGER, table_type TEXT, key TEXT, value TEXT)";

    private ApmNetworkLogEntry() {
    }
}
