/*
 * Defines the SQLite schema as string constants, with one nested holder per table that gives its
 * name, its column names and the CREATE, DROP and DELETE statements built from the shared
 * fragments at the top. Every statement is assembled by plain concatenation when the class loads,
 * so each fragment carries its own surrounding spaces, and the column order in a CREATE string is
 * the order the table gets. Two child tables tie rows to session_table through its serial with ON
 * DELETE CASCADE. The session and incident holders also give WHERE clauses whose ? placeholders
 * must be bound in the order they appear.
 */
package com.instabug.library.internal.storage.cache.dbv2;

import android.provider.BaseColumns;

public class IBGDbContract {

    // Data types
    public static final String TEXT_TYPE = " TEXT";
    /**
     * Type fragments start with a space so that a name followed by one reads correctly, e.g.
     * "message" + TEXT_TYPE gives "message TEXT".
     */
    public static final String INTEGER_TYPE = " INTEGER";
    public static final String BLOB_TYPE = " BLOB";
    /**
     * SQLite has no boolean storage class, so a column declared BOOLEAN gets NUMERIC affinity and
     * its values are stored as numbers.
     */
    public static final String BOOLEAN_TYPE = " BOOLEAN";

    // Misc
    public static final String COMMA_SEP = ",";
    /**
     * SQLite accepts AUTOINCREMENT only right after PRIMARY KEY on an INTEGER column; PRIMARY_KEY
     * + AUTO_INCREMENT yields " PRIMARY KEY  AUTOINCREMENT ", and the doubled space is harmless.
     */
    public static final String AUTO_INCREMENT = " AUTOINCREMENT ";
    public static final String NOT_NULL = " NOT NULL";
    /**
     * IF NOT EXISTS makes a CREATE a no-op when the table already exists, so adding a column to a
     * CREATE string changes only databases that do not have that table yet.
     */
    public static final String CREATE_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS ";
    public static final String DEFAULT = " DEFAULT ";
    /**
     * These two are private and appear only in the foreign key clauses of the session child tables
     * below.
     */
    private static final String CONSTRAINT = " CONSTRAINT ";
    private static final String FOREIGN_KEY = " FOREIGN KEY ";

    public static final String PRIMARY_KEY = " PRIMARY KEY ";
    /**
     * This is a column constraint that permits nulls, not a default value; the feature flag value
     * column uses it.
     */
    public static final String NULL = " NULL ";
    public static final String UNIQUE = " UNIQUE ";
    /**
     * IF EXISTS means dropping a table that is not there is not an error. DELETE FROM with no
     * WHERE, as below, empties a table but keeps its schema.
     */
    public static final String DROP_STATEMENT = "DROP TABLE IF EXISTS ";
    public static final String DELETE_STATEMENT = "DELETE FROM ";

    /**
     * Private so the outer holder cannot be instantiated; only its static constants and nested
     * classes are used.
     */
    private IBGDbContract() {
    }

    /**
     * Every column here is TEXT and none is a primary key, so the table itself accepts two rows
     * with the same id; uuid is NULL when an insert leaves it out.
     */
    public static class FatalHangEntry implements BaseColumns {

        // Table Name
        public static final String TABLE_NAME = "fatal_hangs_table";

        // Column Names
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_MESSAGE = "message";
        public static final String COLUMN_FATAL_HANG_STATE = "fatal_hang_state";
        public static final String COLUMN_STATE = "state";
        public static final String COLUMN_MAIN_THREAD_DETAIL = "main_thread_details";
        public static final String COLUMN_THREADS_DETAILS = "threads_details";
        public static final String COLUMN_LAST_ACTIVITY = "last_activity";
        public static final String COLUMN_UUID = "uuid";
        public static final String COLUMN_TEMPORARY_SERVER_TOKEN = "temporary_server_token";

        // Database Statements
        public static final String CREATE_TABLE = CREATE_TABLE_STATEMENT + TABLE_NAME +
                " ( " +
                COLUMN_ID + TEXT_TYPE + COMMA_SEP +
                COLUMN_TEMPORARY_SERVER_TOKEN + TEXT_TYPE + COMMA_SEP +
                COLUMN_MESSAGE + TEXT_TYPE + COMMA_SEP +
                COLUMN_FATAL_HANG_STATE + TEXT_TYPE + COMMA_SEP +
                COLUMN_STATE + TEXT_TYPE + COMMA_SEP +
                COLUMN_MAIN_THREAD_DETAIL + TEXT_TYPE + COMMA_SEP +
                COLUMN_THREADS_DETAILS + TEXT_TYPE + COMMA_SEP +
                COLUMN_LAST_ACTIVITY + TEXT_TYPE + COMMA_SEP +
                COLUMN_UUID + TEXT_TYPE + " DEFAULT NULL" +
                ")";

        public static final String DROP_TABLE = DROP_STATEMENT + TABLE_NAME;

        public static final String DELETE_ALL = DELETE_STATEMENT + TABLE_NAME;

    }

    /**
     * id is a TEXT PRIMARY KEY, so inserting a second row with an existing id fails under SQLite's
     * default ABORT conflict handling unless the insert picks another conflict mode.
     */
    public static class BugEntry implements BaseColumns {

        // Table Name
        public static final String TABLE_NAME = "bugs_table";


        // Column Names
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_STATE = "state";
        public static final String COLUMN_MESSAGE = "message";
        public static final String COLUMN_BUG_STATE = "bug_state";
        public static final String COLUMN_VIEW_HIERARCHY = "view_hierarchy";
        public static final String COLUMN_CATEGORIES_LIST = "categories_list";
        public static final String COLUMN_TEMPORARY_SERVER_TOKEN = "temporary_server_token";
        public static final String COLUMN_CONNECTION_ERROR = "connection_error";
        public static final String COLUMN_ACTIONABLE_CONSENT = "actionable_consent";
        /**
         * The stored names of these two columns differ from the constant names, so queries must go
         * through the constants; the internal one is INTEGER, the external one TEXT.
         */
        public static final String COLUMN_FRUSTRATING_EXPERIENCE_INTERNAL_ID = "initial_frustrating_experience_id";
        public static final String COLUMN_FRUSTRATING_EXPERIENCE_EXTERNAL_ID = "backend_frustrating_experience_id";

        // Database Statements
        public static final String CREATE_TABLE = CREATE_TABLE_STATEMENT + TABLE_NAME +
                " ( " +
                COLUMN_ID + TEXT_TYPE + " PRIMARY KEY" + COMMA_SEP +
                COLUMN_TEMPORARY_SERVER_TOKEN + TEXT_TYPE + COMMA_SEP +
                COLUMN_TYPE + TEXT_TYPE + COMMA_SEP +
                COLUMN_MESSAGE + TEXT_TYPE + COMMA_SEP +
                COLUMN_STATE + TEXT_TYPE + COMMA_SEP +
                COLUMN_BUG_STATE + TEXT_TYPE + COMMA_SEP +
                COLUMN_VIEW_HIERARCHY + TEXT_TYPE + COMMA_SEP +
                COLUMN_CATEGORIES_LIST + TEXT_TYPE + COMMA_SEP +
                COLUMN_CONNECTION_ERROR + TEXT_TYPE + " DEFAULT NULL" + COMMA_SEP +
                COLUMN_ACTIONABLE_CONSENT + TEXT_TYPE + " DEFAULT NULL" + COMMA_SEP +
                COLUMN_FRUSTRATING_EXPERIENCE_INTERNAL_ID + INTEGER_TYPE + COMMA_SEP +
                COLUMN_FRUSTRATING_EXPERIENCE_EXTERNAL_ID + TEXT_TYPE + " DEFAULT NULL" +
                " )";

        public static final String DROP_TABLE = DROP_STATEMENT + TABLE_NAME;

        public static final String DELETE_ALL = DELETE_STATEMENT + TABLE_NAME;
    }
    /**
     * Termination table
     */
    public static class AppTerminationEntry implements BaseColumns {

        // Table Name
        public static final String TABLE_NAME = "terminations_table";

        // Column Names
        public static final String COLUMN_ID = "id";
        /**
         * id in this table is INTEGER without PRIMARY KEY, so it is an ordinary column that the
         * caller fills in, not an alias of the rowid.
         */
        public static final String COLUMN_TEMPORARY_SERVER_TOKEN = "temporary_server_token";
        public static final String COLUMN_TERMINATION_STATE = "termination_state";
        public static final String COLUMN_STATE = "state";
        public static final String COLUMN_UUID = "uuid";
        public static final String COLUMN_LAST_ACTIVITY = "last_activity";

        // Database Statements
        public static final String CREATE_TABLE = CREATE_TABLE_STATEMENT + TABLE_NAME +
                " ( " +
                COLUMN_ID + INTEGER_TYPE + COMMA_SEP +
                COLUMN_TEMPORARY_SERVER_TOKEN + TEXT_TYPE + COMMA_SEP +
                COLUMN_TERMINATION_STATE + TEXT_TYPE + COMMA_SEP +
                COLUMN_STATE + TEXT_TYPE + COMMA_SEP +
                COLUMN_UUID + TEXT_TYPE + " DEFAULT NULL" +
                ")";

        public static final String DROP_TABLE = DROP_STATEMENT + TABLE_NAME;

        public static final String DELETE_ALL = DELETE_STATEMENT + TABLE_NAME;
    }

    /**
     * session_serial is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns it on insert and
     * never reuses a deleted value; serials therefore grow with insert order, and the trim
     * clause's newest-first ordering depends on that.
     */
    public static class SessionEntry implements BaseColumns {

        // Table Name
        public static final String TABLE_NAME = "session_table";

        // Column Names
        public static final String COLUMN_SERIAL = "session_serial";
        /**
         * session_id is a separate TEXT column; the experiment and feature flag tables link
         * through the numeric serial, not through this id.
         */
        public static final String COLUMN_ID = "session_id";
        public static final String COLUMN_FOREGROUND_START_TIME = "foreground_start_time";
        public static final String COLUMN_BACKGROUND_START_TIME = "background_start_time";
        public static final String COLUMN_NANO_START_TIME = "nano_start_time";
        public static final String COLUMN_DURATION = "duration";
        public static final String COLUMN_USER_ATTRIBUTES = "user_attributes";
        public static final String COLUMN_USER_EVENTS = "user_events";
        public static final String COLUMN_USER_EMAIL = "user_email";
        public static final String COLUMN_UUID = "uuid";
        public static final String COLUMN_USER_NAME = "user_name";
        public static final String COLUMN_OS = "os";
        public static final String COLUMN_APP_TOKEN = "app_token";
        public static final String COLUMN_DEVICE = "device";
        public static final String COLUMN_SDK_VERSION = "sdk_version";
        public static final String COLUMN_APP_VERSION = "app_version";
        public static final String COLUMN_USERS_PAGE_ENABLED = "users_page_enabled";
        public static final String COLUMN_V2_SESSION_SENT = "v2_session_sent";
        public static final String COLUMN_SYNC_STATUS = "sync_status";
        public static final String COLUMN_PRODUCTION_USAGE = "production_usage";
        public static final String COLUMN_SESSION_RANDOM_ID = "session_random_id";
        public static final String COLUMN_LOCALE = "locale";
        public static final String COLUMN_SCREEN_SIZE = "screen_size";
        public static final String COLUMN_SESSION_STITCHING_STATE = "stitching_state";
        public static final String COLUMN_RATING_DIALOG_DETECTION = "rating_dialog_detection";
        /**
         * An insert that omits these gets sr_enabled 0 and sr_evaluated 1; DEFAULT + " 0" yields "
         * DEFAULT  0", which SQLite parses the same as one space.
         */
        public static final String COLUMN_SR_ENABLED = "sr_enabled";
        public static final String COLUMN_SR_EVALUATED = "sr_evaluated";

        // Database Statements
        public static final String CREATE_TABLE = CREATE_TABLE_STATEMENT + TABLE_NAME +
                " ( " +
                COLUMN_SERIAL + INTEGER_TYPE + " PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                COLUMN_ID + TEXT_TYPE + COMMA_SEP +
                COLUMN_FOREGROUND_START_TIME + INTEGER_TYPE + COMMA_SEP +
                COLUMN_BACKGROUND_START_TIME + INTEGER_TYPE + COMMA_SEP +
                COLUMN_NANO_START_TIME + INTEGER_TYPE + COMMA_SEP +
                COLUMN_DURATION + INTEGER_TYPE + COMMA_SEP +
                COLUMN_USER_ATTRIBUTES + TEXT_TYPE + COMMA_SEP +
                COLUMN_USER_EVENTS + TEXT_TYPE + COMMA_SEP +
                COLUMN_USER_EMAIL + TEXT_TYPE + COMMA_SEP +
                COLUMN_UUID + TEXT_TYPE + COMMA_SEP +
                COLUMN_USER_NAME + TEXT_TYPE + COMMA_SEP +
                COLUMN_OS + TEXT_TYPE + COMMA_SEP +
                COLUMN_APP_TOKEN + TEXT_TYPE + COMMA_SEP +
                COLUMN_DEVICE + TEXT_TYPE + COMMA_SEP +
                COLUMN_SDK_VERSION + TEXT_TYPE + COMMA_SEP +
                COLUMN_APP_VERSION + TEXT_TYPE + COMMA_SEP +
                COLUMN_USERS_PAGE_ENABLED + INTEGER_TYPE + COMMA_SEP +
                COLUMN_V2_SESSION_SENT + INTEGER_TYPE + COMMA_SEP +
                COLUMN_SYNC_STATUS + TEXT_TYPE + COMMA_SEP +
                COLUMN_PRODUCTION_USAGE + TEXT_TYPE + COMMA_SEP +
                COLUMN_SESSION_RANDOM_ID + INTEGER_TYPE + COMMA_SEP +
                COLUMN_LOCALE + TEXT_TYPE + COMMA_SEP +
                COLUMN_SCREEN_SIZE + TEXT_TYPE + COMMA_SEP +
                COLUMN_SESSION_STITCHING_STATE + TEXT_TYPE + COMMA_SEP +
                COLUMN_RATING_DIALOG_DETECTION + TEXT_TYPE + COMMA_SEP +
                COLUMN_SR_ENABLED + INTEGER_TYPE + DEFAULT + " 0" + COMMA_SEP +
                COLUMN_SR_EVALUATED + INTEGER_TYPE + DEFAULT + " 1" +
                " )";

        public static final String DROP_TABLE = DROP_STATEMENT + TABLE_NAME;

        /**
         * Emptying the table does not reset the AUTOINCREMENT counter kept in sqlite_sequence, so
         * later serials continue above the highest ever used; with foreign keys on, it also
         * cascades to the child tables' rows.
         */
        public static final String DELETE_ALL = DELETE_STATEMENT + TABLE_NAME;

        /**
         * Binds LIMIT then OFFSET. With serials 1 to 10, LIMIT 3 OFFSET 5 skips 10 to 6 and
         * matches 5, 4 and 3; in SQLite a negative LIMIT means no limit, so LIMIT -1 OFFSET 5
         * matches 5 down to 1, all but the five newest.
         */
        public static final String TRIM_WHERE_CLAUSE =
                COLUMN_SERIAL + " IN " +
                        "( " +
                        "SELECT " + COLUMN_SERIAL +
                        " FROM " + TABLE_NAME +
                        " ORDER BY " + COLUMN_SERIAL +
                        " DESC limit ? OFFSET ?" +
                        " )";
    }

    /**
     * <p>
     * Session experiment table
     */
    public static class SessionExperimentEntry {

        // Table Name
        public static final String TABLE_NAME = "session_experiment_table";

        // Column Names
        public static final String COLUMN_ID = "id";
        /**
         * The serial column is UNIQUE, so each session has at most one experiments row, and a
         * second insert for the same serial breaks the constraint.
         */
        public static final String COLUMN_SESSION_SERIAL = "session_serial";
        public static final String COLUMN_EXPERIMENT_ARRAY = "experiment_array";
        public static final String COLUMN_DROPPED_COUNT = "experiments_dropped_count";

        public static final String SESSION_SERIAL_FOREIGN_KEY_CONSTRAINT_NAME = "session_serial_foreign_key";

        // Database Statements
        public static final String CREATE_TABLE = CREATE_TABLE_STATEMENT + TABLE_NAME +
                " ( " +
                COLUMN_ID + INTEGER_TYPE + " PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                COLUMN_EXPERIMENT_ARRAY + TEXT_TYPE + COMMA_SEP +
                COLUMN_SESSION_SERIAL + INTEGER_TYPE + UNIQUE + COMMA_SEP +
                COLUMN_DROPPED_COUNT + INTEGER_TYPE + COMMA_SEP +
                CONSTRAINT + SESSION_SERIAL_FOREIGN_KEY_CONSTRAINT_NAME + FOREIGN_KEY + "(" + COLUMN_SESSION_SERIAL + ")" + " REFERENCES " + SessionEntry.TABLE_NAME + "(" + SessionEntry.COLUMN_SERIAL + ") ON DELETE CASCADE" +
                " )";

        /**
         * This holder has no DELETE_ALL; with foreign keys on, its rows also go when their session
         * rows are deleted.
         */
        public static final String DROP_TABLE_QUERY = DROP_STATEMENT + TABLE_NAME;
    }

    /**
     * The inner class that defines the session feature flags table contents.
     */
    public static class SessionFeaturesFlagsEntry {
        // Table Name
        public static final String TABLE_NAME = "session_features_flags_table";

        // Column Names
        public static final String COLUMN_ID = "id";
        /**
         * Also UNIQUE in the CREATE below, giving at most one feature flags row per session
         * serial.
         */
        public static final String COLUMN_SESSION_SERIAL = "session_serial";
        public static final String COLUMN_FEATURES_FLAGS_ARRAY = "features_flags_array";

        /**
         * The same cascade applies here as in the experiment table, and likewise only when foreign
         * key enforcement is on.
         */
        public static final String SESSION_SERIAL_FOREIGN_KEY_CONSTRAINT_NAME = "session_serial_foreign_key";

        // Database Statements
        public static final String CREATE_TABLE = CREATE_TABLE_STATEMENT + TABLE_NAME +
                " ( " +
                COLUMN_ID + INTEGER_TYPE + PRIMARY_KEY + AUTO_INCREMENT + COMMA_SEP +
                COLUMN_SESSION_SERIAL + INTEGER_TYPE + UNIQUE + COMMA_SEP +
                COLUMN_FEATURES_FLAGS_ARRAY + TEXT_TYPE + COMMA_SEP +
                CONSTRAINT + SESSION_SERIAL_FOREIGN_KEY_CONSTRAINT_NAME + FOREIGN_KEY + "(" + COLUMN_SESSION_SERIAL + ")" + " REFERENCES " + SessionEntry.TABLE_NAME + "(" + SessionEntry.COLUMN_SERIAL + ") ON DELETE CASCADE" +
                ");";

        public static final String DROP_TABLE_QUERY = DROP_STATEMENT + TABLE_NAME;
    }

    /**
     * Incidents link to a session by its TEXT session_id, not by the serial, and with no foreign
     * key, so deleting a session row does not remove its incidents.
     */
    public static class SessionIncidentEntry {
        // Table Name
        public static final String TABLE_NAME = "session_incident";
        // Column Names
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_SESSION_ID = "session_id";
        public static final String COLUMN_INCIDENT_ID = "incident_id";
        public static final String COLUMN_INCIDENT_TYPE = "incident_type";
        public static final String COLUMN_VALIDATION_STATUS = "validation_status";

        /**
         * DEFAULT + "0" yields " DEFAULT 0", so validation_status is 0 when an insert omits it; id
         * has no key or autoincrement, so its values are whatever the caller stores.
         */
        public static final String CREATE_TABLE = CREATE_TABLE_STATEMENT + TABLE_NAME + " ( " +
                COLUMN_ID + INTEGER_TYPE + COMMA_SEP +
                COLUMN_SESSION_ID + TEXT_TYPE + COMMA_SEP +
                COLUMN_INCIDENT_ID + TEXT_TYPE + COMMA_SEP +
                COLUMN_INCIDENT_TYPE + TEXT_TYPE + COMMA_SEP +
                COLUMN_VALIDATION_STATUS + INTEGER_TYPE + DEFAULT + "0" +
                " )";


        public static final String DROP_TABLE = DROP_STATEMENT + TABLE_NAME;

        /**
         * Binds session_id, incident_type, LIMIT and OFFSET in that order and ranks only that
         * session's incidents of that type by id, highest first. With ids 1 to 6 for one pair,
         * LIMIT -1 OFFSET 3 matches 3, 2 and 1, leaving the three highest.
         */
        public static final String TRIM_WHERE_CLAUSE =
                COLUMN_ID + " IN ( " +
                        "SELECT " + COLUMN_ID +
                        " FROM " + TABLE_NAME +
                        " WHERE " + COLUMN_SESSION_ID + " = ?" +
                        " AND " + COLUMN_INCIDENT_TYPE + " = ?" +
                        " ORDER BY " + COLUMN_ID +
                        " DESC limit ? OFFSET ?" +
                        " )";
    }


    /**
     * Replay metadata rows keyed by nothing: no column has a primary key or unique constraint, so
     * repeated suuid values are all kept.
     */
    public static class SessionReplayMetadataEntry {

        public static final String TABLE_NAME = "session_replay_metadata";
        public static final String COLUMN_ID = "suuid";
        public static final String COLUMN_START_TIME = "start_time";
        public static final String COLUMN_PARTIAL_ID = "partial_id";
        public static final String COLUMN_STATUS = "status";

        /**
         * Only the first column uses its constant; the other three are literals, so renaming
         * COLUMN_START_TIME, COLUMN_PARTIAL_ID or COLUMN_STATUS needs the matching edit here.
         */
        public static final String CREATE_TABLE = CREATE_TABLE_STATEMENT + TABLE_NAME + " ( " + COLUMN_ID + TEXT_TYPE +
                ",start_time" + INTEGER_TYPE +
                ",partial_id" + INTEGER_TYPE +
                ",status" + TEXT_TYPE +
                " )";

        public static final String DROP_TABLE = DROP_STATEMENT + TABLE_NAME;

        public static final String DELETE_ALL = DELETE_STATEMENT + TABLE_NAME;
    }

    /**
     * Holds one row per flag key, with the value stored as nullable TEXT.
     */
    public static class FeaturesFlagsEntry implements BaseColumns {
        public static final String TABLE_NAME = "features_flags";
        public static final String COLUMN_ID = "features_flags_id";
        public static final String FEATURES_FLAGS_COLUMN_KEY = "features_flags_key";
        public static final String FEATURES_FLAGS_COLUMN_VALUE = "features_flags_value";

        /**
         * UNIQUE(key) ON CONFLICT IGNORE makes a duplicate key insert silently skip the row: after
         * inserting ("x", "a") then ("x", "b"), the value stays "a". Changing a value needs an
         * UPDATE, or an insert whose own OR clause, e.g. OR REPLACE, overrides this one.
         */
        public static final String CREATE_TABLE_QUERY = CREATE_TABLE_STATEMENT + TABLE_NAME +
                " ( " +
                COLUMN_ID + INTEGER_TYPE + PRIMARY_KEY + AUTO_INCREMENT + COMMA_SEP +
                FEATURES_FLAGS_COLUMN_KEY + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                FEATURES_FLAGS_COLUMN_VALUE + TEXT_TYPE + NULL + COMMA_SEP +
                UNIQUE + "(" + FEATURES_FLAGS_COLUMN_KEY + ")" + " ON CONFLICT IGNORE" +
                ");";

        /**
         * Dropping removes the table; running CREATE_TABLE_QUERY afterwards rebuilds it empty and
         * restarts the id counter, unlike DELETE_ALL.
         */
        public static final String DROP_TABLE_QUERY = DROP_STATEMENT + TABLE_NAME;

        public static final String DELETE_ALL = DELETE_STATEMENT + TABLE_NAME;
    }

}
