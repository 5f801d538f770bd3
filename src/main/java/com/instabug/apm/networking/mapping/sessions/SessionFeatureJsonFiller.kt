/*
 * Contract for writing data from a cached session model into an existing session JSON object.
 */
package com.instabug.apm.networking.mapping.sessions

import com.instabug.apm.cache.model.SessionCacheModel
import org.json.JSONException
import org.json.JSONObject

internal interface SessionFeatureJsonFiller {
    @Throws(JSONException::class)
    fun addToJsonObject(model: SessionCacheModel, sessionJsonObject: JSONObject)
}
