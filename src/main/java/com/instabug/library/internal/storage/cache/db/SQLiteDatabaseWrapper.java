/*
 * Forwards each call unchanged to the SQLiteDatabase it wraps, so results and exceptions are the
 * platform's own. The constructor is package-private, so instances come from this package.
 */
package com.instabug.library.internal.storage.cache.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The database operations the SDK uses, over one open {@link SQLiteDatabase}.
 */
public class SQLiteDatabaseWrapper {

    private final SQLiteDatabase database;

    SQLiteDatabaseWrapper(SQLiteDatabase database) {
        this.database = database;
    }

    /** The new row id, or -1 on failure. */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return database.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Returns the number of rows changed; a null whereClause updates every row.
        return database.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        // Returns the number of rows deleted; a null whereClause deletes every row.
        return database.delete(table, whereClause, whereArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        // The caller owns the returned Cursor and must close it.
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        // selectionArgs bind, as strings, to the ? placeholders in order.
        return database.rawQuery(sql, selectionArgs);
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        // bindArgs fill the ? placeholders of sql in order; there is no result, so this suits
        // statements that return no rows.
        database.execSQL(sql, bindArgs);
    }
}
