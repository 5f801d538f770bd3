package com.instabug.library.internal.storage.cache.db.contract.apm;

/**
 * Fragment spans (apm_fragment_spans) and their events (apm_fragment_span_events). A span captured
 * before its APM session exists has no session_id yet; deleting a span deletes its events.
 */
public final class ApmFragmentSpansEntry {

    public static final String TABLE_NAME = "apm_fragment_spans";
    public static final String EVENTS_TABLE_NAME = "apm_fragment_span_events";

    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
            + " session_id TEXT REFERENCES " + ApmSessionEntry.TABLE_NAME + "(session_id) ON DELETE CASCADE,"
            + " app_launch_id TEXT)";

    public static final String CREATE_EVENTS_TABLE = "CREATE TABLE IF NOT EXISTS " + EVENTS_TABLE_NAME + " ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " fragment_id INTEGER REFERENCES " + TABLE_NAME + "(id) ON DELETE CASCADE,"
            + " name TEXT, start_time INTEGER, duration INTEGER)";

    private ApmFragmentSpansEntry() {
    }
}
