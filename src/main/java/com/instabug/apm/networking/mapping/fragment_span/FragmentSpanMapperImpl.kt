/*
 * Builds one fl entry per span, each with its events, then adds each of the two drop counts only
 * when it is positive. An object with an empty fl is therefore still returned when drops happened
 * but no spans are left.
 */
package com.instabug.apm.networking.mapping.fragment_span

import com.instabug.apm.cache.model.FragmentSpansCacheModel
import com.instabug.apm.cache.model.SessionMetaData
import org.json.JSONArray
import org.json.JSONObject

/** "frs": {fl: [{n, evs: [{n, st, dmus}]}], dcrl, dcsl}; null when there is nothing to tell. */
internal class FragmentSpanMapperImpl : FragmentSpanMapper {

    override fun toJsonObject(fragmentSpans: MutableList<FragmentSpansCacheModel>?, sessionMetaData: SessionMetaData?): JSONObject? {
        // a session without stored counts has none dropped
        val metaData = sessionMetaData ?: SessionMetaData("")
        val spans = fragmentSpans.orEmpty()
        // The store-limit drop count depends on how many spans are present, so it is computed from
        // spans.size before deciding whether there is anything to send.
        val droppedByStore = metaData.getFragmentSpansDroppedCountStoreLimit(spans.size)
        if (spans.isEmpty() && metaData.fragmentSpansDroppedCount <= 0 && droppedByStore <= 0) return null
        return JSONObject().apply {
            put("fl", JSONArray(spans.map { span ->
                JSONObject().put("n", span.name).put("evs", JSONArray(span.events.map {
                    JSONObject().put("n", it.name).put("st", it.startTime).put("dmus", it.duration)
                }))
            }))
            if (metaData.fragmentSpansDroppedCount > 0) put("dcrl", metaData.fragmentSpansDroppedCount)
            if (droppedByStore > 0) put("dcsl", droppedByStore)
        }
    }
}
