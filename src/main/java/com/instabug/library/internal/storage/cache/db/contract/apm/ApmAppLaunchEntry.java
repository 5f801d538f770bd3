package com.instabug.library.internal.storage.cache.db.contract.apm;

/** App launches of APM sessions; stages are kept as a JSON object of name to value. */
public final class ApmAppLaunchEntry {

    public static final String TABLE_NAME = "apm_app_launch_table";

    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " session_id TEXT REFERENCES " + ApmSessionEntry.TABLE_NAME + "(session_id) ON DELETE CASCADE,"
            + " type TEXT, screen_name TEXT, start_time INTEGER, duration INTEGER, stages TEXT)";

    private ApmAppLaunchEntry() {
    }
}
