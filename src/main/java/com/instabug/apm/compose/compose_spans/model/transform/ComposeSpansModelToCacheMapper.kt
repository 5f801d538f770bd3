/*
 * Converts a completed ComposeSpansModel into a storable cache record, and only models with all
 * six captures filled are mapped; others give null. Each start/end pair becomes a JSON object with
 * a name, a start timestamp and a duration in microseconds. The three objects are serialized into
 * one array string. Start timestamp and total duration are kept only for screen traces, and other
 * traces store 0 for both.
 */
package com.instabug.apm.compose.compose_spans.model.transform

import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.compose.compose_spans.model.ComposeSpansModel
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.library.map.Mapper

import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

internal class ComposeSpansModelToCacheMapper : Mapper<ComposeSpansModel, ComposeSpansCacheModel?> {

    override fun map(from: ComposeSpansModel): ComposeSpansCacheModel? {
        if (from.isValid) {
            return ComposeSpansCacheModel(
                name = from.composableName,
                spansJsonString = from.getEvents().toJsonArray().toString(),
                shouldShowAsScreen = from.shouldShowAsScreen,
                startTimestampMicros = if (from.shouldShowAsScreen) from.startTimestampMicros else 0L,
                durationMicros = if (from.shouldShowAsScreen) from.getEvents().getTotalDuration() else 0L
            )
        }

        return null
    }

    private fun Array<EventTimeMetricCapture?>.getEventJsonObject(
        eventName: String,
        startIndex: Int,
        endIndex: Int,
    ): JSONObject? {
        val firstEvent = this[startIndex] ?: return null
        val secondEvent = this[endIndex] ?: return null
        return JSONObject().apply {
            put("n", eventName)
            put("st", firstEvent.timeStampMicro)
            // Duration is the nanoTime difference converted to micros with truncation, e.g.
            // 3,500,900 ns apart gives 3500.
            put(
                "dmus",
                TimeUnit.NANOSECONDS.toMicros(secondEvent.nanoTime - firstEvent.nanoTime)
            )
        }
    }

    private fun Array<EventTimeMetricCapture?>.toJsonArray(): JSONArray {
        return JSONArray().also { jsonArray ->
            getEventJsonObject("composition", 0, 1)?.let { jsonArray.put(it) }
            getEventJsonObject("measuringAndLayout", 2, 3)?.let { jsonArray.put(it) }
            getEventJsonObject("rendering", 4, 5)?.let { jsonArray.put(it) }
        }
    }

    /**
     * The total runs from slot 0 (composition start) to slot 5 (rendering end) using microTime,
     * e.g. 1000 to 9500 gives 8500.
     */
    private fun Array<EventTimeMetricCapture?>.getTotalDuration() =
        (this.lastOrNull()?.microTime ?: 0L) - (this.firstOrNull()?.microTime ?: 0L)
}
