@file:JvmName("CursorExtensions")

package com.instabug.library.util.extenstions

import android.database.Cursor

fun Cursor.getString(columnName: String): String? = getString(getColumnIndexOrThrow(columnName))

fun Cursor.getLong(columnName: String): Long = getLong(getColumnIndexOrThrow(columnName))
