/*
 * Turns a database cursor over the web view cache table into a list of cache models, reading each
 * remaining row by column name.
 */
package com.instabug.apm.webview.webview_trace.model

import android.database.Cursor
import com.instabug.library.parse.Parser

internal class WebViewCacheModelToCursorParser : Parser<Cursor?, List<WebViewCacheModel>?> {

    /**
     * Returns null for a null cursor and an empty list when no rows remain; the cursor is advanced
     * to its end but not closed here.
     */
    override fun parse(source: Cursor?) =
        source?.let { cursor ->
            ArrayList<WebViewCacheModel>()
                .apply {
                    // moveToNext starts from the cursor's current position, so rows already passed
                    // are not read.
                    while (cursor.moveToNext()) {
                        add(extractWebViewTraceEntryEntry(cursor))
                    }
                }
        }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if the query lacks any of these
     * columns.
     */
    private fun extractWebViewTraceEntryEntry(cursor: Cursor): WebViewCacheModel {
        val url =
            cursor.getString(
                cursor.getColumnIndexOrThrow("url")
            )

        val startTimeStampMicro =
            cursor.getLong(
                cursor.getColumnIndexOrThrow("start_timestamp_micro")
            )

        val durationMicro =
            cursor.getLong(
                cursor.getColumnIndexOrThrow("duration_micro")
            )

        // Stored as an integer, and only 1 reads as full screen, so 0 or any other value gives
        // false.
        val isFullScreen =
            cursor.getInt(
                cursor.getColumnIndexOrThrow("is_full_screen")
            ) == 1

        val vitalsJsonObject =
            cursor.getString(
                cursor.getColumnIndexOrThrow("vitals_json")
            )

        return WebViewCacheModel(
            url,
            startTimeStampMicro,
            durationMicro,
            isFullScreen,
            vitalsJsonObject
        )
    }
}
