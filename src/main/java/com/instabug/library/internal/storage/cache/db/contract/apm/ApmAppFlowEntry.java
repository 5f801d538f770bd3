/*
 * Holds the table names and SQL for app flows and their key/value attributes. AUTOINCREMENT ids
 * are never reused, so a deleted flow's id cannot later match a new flow.
 */
package com.instabug.library.internal.storage.cache.db.contract.apm;

/**
 * App flows (apm_flow) and their attributes (apm_flow_attribute). Deleting a flow deletes its
 * attributes. Booleans are stored as 0/1.
 */
public final class ApmAppFlowEntry {

    public static final String TABLE_NAME = "apm_flow";
    public static final String ATTRIBUTE_TABLE_NAME = "apm_flow_attribute";

    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,"
            + " start_time_stamp_mu INTEGER, start_time_mu INTEGER, end_time_mu INTEGER DEFAULT NULL,"
            + " end_reason INTEGER DEFAULT 0, is_ended INTEGER DEFAULT 0, is_background INTEGER DEFAULT 0,"
            + " app_launch_id TEXT, apm_session_id TEXT, first_core_session_id TEXT)";

    /**
     * The cascade only fires with foreign keys on, which DatabaseHelper's onConfigure sets for
     * each connection.
     */
    public static final String CREATE_ATTRIBUTE_TABLE = "CREATE TABLE IF NOT EXISTS " + ATTRIBUTE_TABLE_NAME + " ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " flow_id INTEGER NOT NULL REFERENCES " + TABLE_NAME + "(id) ON DELETE CASCADE,"
            + " key TEXT, value TEXT)";

    /**
     * Through the cascade, deleting every flow also deletes every attribute.
     */
    public static final String DELETE_ALL = "DELETE FROM " + TABLE_NAME;

    private ApmAppFlowEntry() {
    }
}
