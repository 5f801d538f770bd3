/*
 * Writes a session's Compose spans into its JSON under "cps", together with the dropped counts and
 * the mapped span list. Nothing is added when the metadata is missing or its total count is zero.
 */
package com.instabug.apm.compose.compose_spans

import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.networking.mapping.sessions.SessionFeatureJsonFiller
import com.instabug.library.map.Mapper

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class SessionComposeSpansJsonFiller(
    private val mapper: Mapper<MutableList<ComposeSpansCacheModel>?, JSONArray?>
) : SessionFeatureJsonFiller {

    @Throws(JSONException::class)
    override fun addToJsonObject(
        model: SessionCacheModel,
        sessionJsonObject: JSONObject
    ) {
        val sessionMetadata = model.sessionMetaData?.takeIf { it.composeSpansTotalCount > 0 } ?: return
        val composeSpansJson = JSONObject()
        val composeSpans = model.composeSpans
        // The store-limit dropped count is computed from how many spans were kept (0 when the list
        // is null), and a count of zero is left out.
        sessionMetadata.getComposeSpansDroppedCountStoreLimit(composeSpans?.size ?: 0)
            .takeIf { it > 0 }
            ?.let {
                composeSpansJson.put("dcsl", it)
            }
        sessionMetadata.composeSpansDroppedCountRequestLimit
            .takeIf { it > 0 }
            ?.let {
                composeSpansJson.put("dcrl", it)
            }
        val composeSpansListJSON = mapper.map(composeSpans)
        // A null mapping only drops "cl"; "cps" is still written, even as an empty object.
        if (composeSpansListJSON != null)
            composeSpansJson.put("cl", composeSpansListJSON)
        sessionJsonObject.put("cps", composeSpansJson)
    }
}
