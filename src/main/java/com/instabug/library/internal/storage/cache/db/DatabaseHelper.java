/*
 * Defines the SDK's SQLite schema and opens the database at version 1. Tables are not made in
 * onCreate: every CREATE TABLE IF NOT EXISTS statement runs in onOpen instead. Each open therefore
 * adds any table an existing file lacks and leaves present tables untouched. onConfigure turns on
 * foreign keys before that, which the ON DELETE CASCADE clauses of the APM tables rely on.
 */
package com.instabug.library.internal.storage.cache.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.instabug.library.internal.storage.cache.db.contract.apm.ApmAppFlowEntry;
import com.instabug.library.internal.storage.cache.db.contract.apm.ApmAppLaunchEntry;
import com.instabug.library.internal.storage.cache.db.contract.apm.ApmExperimentEntry;
import com.instabug.library.internal.storage.cache.db.contract.apm.ApmFragmentSpansEntry;
import com.instabug.library.internal.storage.cache.db.contract.apm.ApmNetworkLogEntry;
import com.instabug.library.internal.storage.cache.db.contract.apm.ApmSessionEntry;
import com.instabug.library.internal.storage.cache.dbv2.IBGDbContract;

/**
 * The schema. Every statement is "CREATE TABLE IF NOT EXISTS" and runs on each open, so a new
 * table is one more line in {@link #CREATE_STATEMENTS}.
 */
class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ibg_sdk.db";
    /**
     * With onUpgrade empty, raising this number runs an empty upgrade; schema changes come only
     * from the statements run in onOpen.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * IF NOT EXISTS leaves an existing table as it is, so a column added to one of these
     * statements reaches only newly created tables, not databases already on a device.
     */
    static final String[] CREATE_STATEMENTS = {
            IBGDbContract.SessionEntry.CREATE_TABLE,
            IBGDbContract.SessionExperimentEntry.CREATE_TABLE,
            IBGDbContract.SessionFeaturesFlagsEntry.CREATE_TABLE,
            IBGDbContract.SessionIncidentEntry.CREATE_TABLE,
            IBGDbContract.SessionReplayMetadataEntry.CREATE_TABLE,
            IBGDbContract.FeaturesFlagsEntry.CREATE_TABLE_QUERY,
            IBGDbContract.BugEntry.CREATE_TABLE,
            com.instabug.bug.cache.BugAttachmentEntry.CREATE_TABLE,
            IBGDbContract.FatalHangEntry.CREATE_TABLE,
            IBGDbContract.AppTerminationEntry.CREATE_TABLE,
            ApmAppFlowEntry.CREATE_TABLE,
            ApmAppFlowEntry.CREATE_ATTRIBUTE_TABLE,
            ApmSessionEntry.CREATE_TABLE,
            ApmSessionEntry.CREATE_META_DATA_TABLE,
            ApmAppLaunchEntry.CREATE_TABLE,
            com.instabug.library.internal.storage.cache.db.contract.apm.ApmUiTraceEntry.CREATE_TABLE,
            com.instabug.library.internal.storage.cache.db.contract.apm.ApmUiTraceEntry.CREATE_UI_LOADING_TABLE,
            com.instabug.library.internal.storage.cache.db.contract.apm.ApmUiTraceEntry.CREATE_COMPOSE_SPANS_TABLE,
            com.instabug.library.internal.storage.cache.db.contract.apm.ApmWebViewTraceEntry.CREATE_TABLE,
            ApmNetworkLogEntry.CREATE_TABLE,
            ApmNetworkLogEntry.CREATE_DANGLING_TABLE,
            ApmNetworkLogEntry.CREATE_ATTRIBUTE_TABLE,
            ApmFragmentSpansEntry.CREATE_TABLE,
            ApmFragmentSpansEntry.CREATE_EVENTS_TABLE,
            ApmExperimentEntry.CREATE_TABLE,
            com.instabug.apm.cache.handler.executiontraces.ExecutionTracesTable.CREATE_TABLE,
            com.instabug.library.internal.storage.cache.db.contract.featuresrequest.FeatureRequestVoteEntry.CREATE_TABLE,
            com.instabug.library.diagnostics.sdkEvents.cache.SdkEventsCache.CREATE_TABLE,
            com.instabug.anr.cache.AnrReportsDbHelper.CREATE_TABLE,
            com.instabug.crash.cache.CrashReportsDbHelper.CREATE_TABLE,
    };

    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls onConfigure before onCreate, onUpgrade and onOpen on each open, so
     * the cascades are active before any table is touched.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        // The schema's ON DELETE CASCADE needs it
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onOpen creates the tables
    }

    /**
     * Empty, so a version bump changes nothing by itself.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Runs on every open, including the first right after onCreate, so a new file and an old
        // one both end with every listed table.
        for (String statement : CREATE_STATEMENTS) db.execSQL(statement);
    }
}
