/*
 * Reads every row of a span-cache query cursor into ComposeSpansCacheModel records. Column indexes
 * are looked up once by name, then rows are walked from the first to the last. A null cursor, or
 * one with no rows, yields null rather than an empty list.
 */
package com.instabug.apm.compose.compose_spans.model

import android.database.Cursor

import com.instabug.library.parse.Parser

internal class SpansCacheModelCursorParser : Parser<Cursor?, List<ComposeSpansCacheModel>?> {
    override fun parse(source: Cursor?): List<ComposeSpansCacheModel>? {
        if (source == null) return null

        (if (source.moveToFirst()) source else null)?.let {
            val list = mutableListOf<ComposeSpansCacheModel>()
            val nameIndex = it.getColumnIndex("composable_name")
            val jsonSpansArrayIndex = it.getColumnIndex("spans")
            // show_as_screen holds an integer flag, and only exactly 1 reads as true.
            val showAsScreenIndex = it.getColumnIndex("show_as_screen")
            val startTimestampIndex = it.getColumnIndex("start_timestamp_micros")
            val durationIndex = it.getColumnIndex("duration_micros")

            // A do-while is used because moveToFirst has already placed the cursor on the first
            // row, so that row must be read before advancing.
            do {
                list.add(
                    ComposeSpansCacheModel(
                        name = it.getString(nameIndex),
                        spansJsonString = it.getString(jsonSpansArrayIndex),
                        shouldShowAsScreen = it.getInt(showAsScreenIndex) == 1,
                        startTimestampMicros = it.getLong(startTimestampIndex),
                        durationMicros = it.getLong(durationIndex)
                    )
                )
            } while (it.moveToNext())

            return list
        }

        return null
    }
}
