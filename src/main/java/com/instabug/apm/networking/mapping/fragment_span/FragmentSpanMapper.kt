/*
 * Contract for serializing cached fragment span models, together with session metadata, into a
 * nullable JSON object. Implementations may throw JSONException.
 */
package com.instabug.apm.networking.mapping.fragment_span

import com.instabug.apm.cache.model.FragmentSpansCacheModel
import com.instabug.apm.cache.model.SessionMetaData
import org.json.JSONException
import org.json.JSONObject

internal interface FragmentSpanMapper {

    @Throws(JSONException::class)
    fun toJsonObject(
        fragmentSpans: MutableList<FragmentSpansCacheModel>?,
        metaData: SessionMetaData?
    ): JSONObject?
}
