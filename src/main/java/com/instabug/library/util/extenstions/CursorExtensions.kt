package com.instabug.library.util.extenstions

import android.database.Cursor

/** A boolean kept as an integer column (0 false, anything else true). */
fun Cursor.getBoolean(columnIndex: Int): Boolean = getInt(columnIndex) != 0
