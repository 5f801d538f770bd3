/*
 * Flattens a cache record paired with its session id into ContentValues. The column names match
 * those SpansCacheModelCursorParser reads back, plus session_id.
 */
package com.instabug.apm.compose.compose_spans.model.transform

import android.content.ContentValues

import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.library.map.Mapper

internal class SpansCacheContentValueMapper :
    Mapper<Pair<ComposeSpansCacheModel, String>, ContentValues> {
    override fun map(from: Pair<ComposeSpansCacheModel, String>): ContentValues =
        ContentValues().apply {
            val model = from.first
            val sessionId = from.second

            put("composable_name", model.name)
            put("spans", model.spansJsonString)
            put("session_id", sessionId)
            // The flag is stored as 1 or 0, which the cursor parser turns back into a Boolean by
            // comparing with 1.
            put("show_as_screen", if (model.shouldShowAsScreen) 1 else 0)
            put("start_timestamp_micros", model.startTimestampMicros)
            put("duration_micros", model.durationMicros)
        }
}
