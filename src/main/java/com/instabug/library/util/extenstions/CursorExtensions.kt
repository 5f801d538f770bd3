@file:JvmName("CursorExtensions")

package com.instabug.library.util.extenstions

import android.database.Cursor

fun Cursor.getString(columnName: String): String? = getString(getColumnIndexOrThrow(columnName))

fun Cursor.getLong(columnName: String): Long = getLong(getColumnIndexOrThrow(columnName))

/** A boolean kept as an integer column (0 false, anything else true). */
fun Cursor.getBoolean(columnIndex: Int): Boolean = getInt(columnIndex) != 0
