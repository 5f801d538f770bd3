package com.instabug.library.internal.storage.cache.db;

import android.content.Context;

/**
 * The SDK's one database. The start calls {@link #init(Context)} with the application context;
 * {@link #getInstance()} throws until then, which callers catch and read as "no database yet".
 */
public class DatabaseManager {

    private static DatabaseManager instance;

    private final Context context;
    private final DatabaseHelper helper;

    private DatabaseManager(Context context) {
        this.context = context;
        this.helper = new DatabaseHelper(context);
    }

    /**
     * Binds the database to the application. A call with another application (each Robolectric
     * test has its own) closes the old database and opens that application's one.
     */
    public static synchronized void init(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance != null && instance.context == appContext) return;
        if (instance != null) instance.helper.close();
        instance = new DatabaseManager(appContext);
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("DatabaseManager is used before init(context)");
        }
        return instance;
    }

    /**
     * The helper keeps one open connection, so each call is cheap. A handle kept from before a
     * later init opens the database bound now.
     */
    public SQLiteDatabaseWrapper openDatabase() {
        DatabaseManager current;
        synchronized (DatabaseManager.class) {
            current = instance;
        }
        return new SQLiteDatabaseWrapper(current.helper.getWritableDatabase());
    }
}
