package com.instabug.library.internal.storage.cache.db.contract.apm;

/** WebView traces (apm_web_view_trace) kept within a UI trace of apm_ui_traces. */
public final class ApmWebViewTraceEntry {

    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS apm_web_view_trace ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, ui_trace_id INTEGER, url TEXT, start_timestamp_micro INTEGER,"
            + " duration_micro INTEGER, is_full_screen INTEGER, vitals_json TEXT)";

    private ApmWebViewTraceEntry() {
    }
}
