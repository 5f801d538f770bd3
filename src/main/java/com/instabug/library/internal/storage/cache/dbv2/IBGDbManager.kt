package com.instabug.library.internal.storage.cache.dbv2

import com.instabug.library.internal.storage.cache.db.DatabaseManager

/**
 * The v2 access to the SDK database: values come as [IBGContentValues], where arguments as
 * [IBGWhereArg] and rows go back as [IBGCursor]. Values and arguments flagged as encrypted are
 * stored and bound as they are: this build has no encryption engine.
 */
class IBGDbManager private constructor(private val databaseManager: DatabaseManager) {

    private val database get() = databaseManager.openDatabase()

    /** The new row id, or -1 on failure. */
    fun insert(table: String, nullColumnHack: String?, values: IBGContentValues): Long =
        database.insert(table, nullColumnHack, values.contentValues)

    fun update(table: String, values: IBGContentValues, whereClause: String?, whereArgs: List<IBGWhereArg>?): Int =
        database.update(table, values.contentValues, whereClause, whereArgs.toArgs())

    fun delete(table: String, whereClause: String?, whereArgs: List<IBGWhereArg>?): Int =
        database.delete(table, whereClause, whereArgs.toArgs())

    fun query(
        table: String,
        columns: Array<String>?,
        selection: String?,
        selectionArgs: List<IBGWhereArg>?,
        groupBy: String?,
        having: String?,
        orderBy: String?,
        limit: String?
    ): IBGCursor = IBGCursor(
        database.query(table, columns, selection, selectionArgs.toArgs(), groupBy, having, orderBy, limit)
    )

    fun execSQL(sql: String, args: Array<String>) = database.execSQL(sql, args)

    private fun List<IBGWhereArg>?.toArgs() = this?.map { it.value }?.toTypedArray()

    companion object {
        /** Throws until [DatabaseManager.init] has run. */
        @JvmStatic
        fun getInstance() = IBGDbManager(DatabaseManager.getInstance())
    }
}
