/*
 * Holds the SQL for UI traces, their screen-loading rows and compose spans. None of these tables
 * declare a foreign key, so nothing here cascades, and links between them are kept by id columns
 * alone.
 */
package com.instabug.library.internal.storage.cache.db.contract.apm;

/**
 * UI traces (apm_ui_traces) and the screen-loading metric of a trace (apm_ui_loading), which may be
 * stored before its trace and goes when the traces are trimmed to the store limit.
 */
public final class ApmUiTraceEntry {

    public static final String TABLE_NAME = "apm_ui_traces";
    public static final String UI_LOADING_TABLE_NAME = "apm_ui_loading";

    /**
     * session_id has no REFERENCES, so deleting an APM session leaves its UI traces in place.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT, name TEXT, screen_title TEXT,"
            + " duration INTEGER DEFAULT 0, small_drops_duration INTEGER DEFAULT -1, large_drops_duration INTEGER DEFAULT -1,"
            + " user_defined INTEGER DEFAULT 0, start_timestamp INTEGER, start_time_micros INTEGER, refresh_rate INTEGER,"
            + " battery_level INTEGER DEFAULT -1, power_save_mode INTEGER, orientation TEXT, container_name TEXT,"
            + " module_name TEXT)";

    /**
     * ui_trace_id has no REFERENCES, so a loading row can be inserted before its trace and stays
     * when the trace is deleted.
     */
    public static final String CREATE_UI_LOADING_TABLE = "CREATE TABLE IF NOT EXISTS " + UI_LOADING_TABLE_NAME + " ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, ui_trace_id INTEGER, type TEXT, start_time_micros INTEGER,"
            + " duration_micros INTEGER, stages TEXT)";

    /**
     * The table name is written inline rather than as a constant, so code naming apm_compose_spans
     * must match this literal.
     */
    public static final String CREATE_COMPOSE_SPANS_TABLE = "CREATE TABLE IF NOT EXISTS apm_compose_spans ("
            + "span_id INTEGER PRIMARY KEY AUTOINCREMENT, composable_name TEXT, spans TEXT, session_id TEXT,"
            + " show_as_screen INTEGER DEFAULT 0, start_timestamp_micros INTEGER DEFAULT 0, duration_micros INTEGER DEFAULT 0)";

    private ApmUiTraceEntry() {
    }
}
