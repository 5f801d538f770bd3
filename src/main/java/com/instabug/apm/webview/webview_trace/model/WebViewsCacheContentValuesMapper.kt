/*
 * Builds the database row values for one cached web view trace, pairing the cache model with the
 * ID of the UI trace it belongs to.
 */
package com.instabug.apm.webview.webview_trace.model

import android.content.ContentValues
import com.instabug.library.map.Mapper

internal class WebViewsCacheContentValuesMapper :
    Mapper<Pair<WebViewCacheModel, Long>, ContentValues> {

    override fun map(from: Pair<WebViewCacheModel, Long>): ContentValues =
        ContentValues()
            .apply {
                with(from.first) {
                    put("url", url)
                    put(
                        "start_timestamp_micro",
                        startTimeStampMicro
                    )
                    put(
                        "duration_micro",
                        durationMicro
                    )
                    // A null vitals string is put as a null column value.
                    put("vitals_json", vitalsJsonObject)
                    // SQLite keeps the boolean as 1 or 0, which matches the parser's == 1 check.
                    put("is_full_screen", isFulScreen)
                }
                put("ui_trace_id", from.second)
            }
}
