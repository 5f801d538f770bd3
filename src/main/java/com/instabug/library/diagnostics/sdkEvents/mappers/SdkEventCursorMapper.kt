/*
 * Reads database cursor rows into SdkEvent values from their "key" and "count" columns, closing
 * the cursor once every row has been read.
 */
package com.instabug.library.diagnostics.sdkEvents.mappers

import android.database.Cursor
import com.instabug.library.diagnostics.sdkEvents.models.SdkEvent

internal class SdkEventCursorMapper {

    // Used only here
    private fun cursorToEvent(cursor: Cursor?): SdkEvent? = cursor?.let {
        val key = cursor.getString(cursor.getColumnIndexOrThrow("key"))
        val count =
            cursor.getInt(cursor.getColumnIndexOrThrow("count"))

        SdkEvent(key, count)
    }

    fun toEventList(cursor: Cursor?): List<SdkEvent>? = cursor?.use {
        val events = mutableListOf<SdkEvent>()

        while (cursor.moveToNext()) {
            cursorToEvent(cursor)?.also(events::add)
        }

        // Returns null rather than an empty list when the cursor had no rows.
        events.ifEmpty { null }
    }
}
