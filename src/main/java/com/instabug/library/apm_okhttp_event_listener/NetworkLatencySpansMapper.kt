/*
 * Serializes one call's captured event times into a JSON array string of stages. Each entry has
 * the stage name, its start in micros, and its duration in micros from its start slot to its end
 * slot.
 */
package com.instabug.library.apm_okhttp_event_listener

import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject

/** Writes a call's captured event times as stages `[{n, st, dmus}]`, skipping stages not seen. */
internal class NetworkLatencySpansMapper : Mapper<Array<EventTimeMetricCapture?>, String> {

    override fun map(from: Array<EventTimeMetricCapture?>): String = JSONArray().apply {
        // A stage is written only when both of its slots hold a capture. A slot past the array's
        // end also counts as missing, so for example null slots 1 and 2 leave out the dns entry.
        STAGES.forEach { (name, startSlot, endSlot) ->
            val start = from.getOrNull(startSlot) ?: return@forEach
            val end = from.getOrNull(endSlot) ?: return@forEach
            put(JSONObject().put("n", name).put("st", start.timeStampMicro)
                .put("dmus", end.getDurationMicroStartingFrom(start)))
        }
    }.toString()

    private companion object {
        // connect spans slots 3 to 6, so its duration includes the tls stage held in slots 4 and
        // 5.
        val STAGES = listOf(
            Triple("dns", 1, 2), Triple("connect", 3, 6), Triple("tls", 4, 5),
            Triple("request_headers", 7, 8), Triple("request_body", 9, 10),
            Triple("response_headers", 11, 12), Triple("response_body", 13, 14)
        )
    }
}
