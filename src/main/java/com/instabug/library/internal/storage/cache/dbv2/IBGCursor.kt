package com.instabug.library.internal.storage.cache.dbv2

import android.database.Cursor
import android.database.CursorWrapper

/** A query's rows, read also by column name. */
class IBGCursor(cursor: Cursor) : CursorWrapper(cursor) {

    fun getString(columnName: String): String? = getString(getColumnIndexOrThrow(columnName))

    fun getLong(columnName: String): Long = getLong(getColumnIndexOrThrow(columnName))
}
