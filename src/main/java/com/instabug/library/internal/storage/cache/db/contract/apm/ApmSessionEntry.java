/*
 * Holds the SQL for APM sessions, keyed by session_id, and one metadata row per session. The
 * metadata columns come from META_DATA_COUNTS. Because the metadata key references the session key
 * with a cascade, deleting a session removes its counts.
 */
package com.instabug.library.internal.storage.cache.db.contract.apm;

/**
 * APM sessions (apm_session_table), one per core session, and their feature counts
 * (apm_session_meta_data). Deleting a session deletes its counts.
 */
public final class ApmSessionEntry {

    public static final String TABLE_NAME = "apm_session_table";
    public static final String META_DATA_TABLE_NAME = "apm_session_meta_data";

    /**
     * termination_code and sync_status default to -1 and duration to 0, so a new row has none of
     * them set.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + "session_id TEXT PRIMARY KEY, core_session_id TEXT, core_session_version TEXT, os TEXT,"
            + " app_version TEXT, uuid TEXT, duration INTEGER DEFAULT 0, start_time_micros INTEGER,"
            + " start_nano_time INTEGER, termination_code INTEGER DEFAULT -1, sync_status INTEGER DEFAULT -1)";

    /** The counts' column names are those of SessionMetaData's fields. */
    public static final String[] META_DATA_COUNTS = {
            "executionTracesTotalCount", "executionTracesDroppedCount", "appLaunchesTotalCount",
            "appLaunchesDroppedCount", "networkLogsTotalCount", "networkLogsDroppedCount", "uiTracesTotalCount",
            "uiTracesDroppedCount", "experimentsTotalCount", "appFlowTotalCount", "appFlowDroppedCountRequestLimit",
            "composeSpansTotalCount", "composeSpansDroppedCountRequestLimit", "fragmentSpansTotalCount",
            "fragmentSpansDroppedCount", "webViewTracesTotalCount", "webViewTracesDroppedCountRequestLimit"};

    /**
     * With counts {a, b} the join gives "a INTEGER DEFAULT 0, b INTEGER DEFAULT 0", so every count
     * starts at zero; session_id being the primary key allows at most one metadata row per
     * session.
     */
    public static final String CREATE_META_DATA_TABLE = "CREATE TABLE IF NOT EXISTS " + META_DATA_TABLE_NAME + " ("
            + "session_id TEXT PRIMARY KEY REFERENCES " + TABLE_NAME + "(session_id) ON DELETE CASCADE, "
            + String.join(" INTEGER DEFAULT 0, ", META_DATA_COUNTS) + " INTEGER DEFAULT 0)";

    private ApmSessionEntry() {
    }
}
