package com.instabug.library.internal.storage.cache.db.contract.apm;

/** The app's experiments of each APM session, kept as one encoded list per session. */
public final class ApmExperimentEntry {

    public static final String TABLE_NAME = "apm_experiment";

    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + "session_id TEXT PRIMARY KEY REFERENCES " + ApmSessionEntry.TABLE_NAME + "(session_id) ON DELETE CASCADE,"
            + " experiments BLOB)";

    private ApmExperimentEntry() {
    }
}
