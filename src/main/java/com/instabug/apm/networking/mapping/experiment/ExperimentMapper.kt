/*
 * Contract for turning a list of experiment strings and session metadata into an optional JSON
 * object, which may throw JSONException.
 */
package com.instabug.apm.networking.mapping.experiment

import com.instabug.apm.cache.model.SessionMetaData
import org.json.JSONException
import org.json.JSONObject

internal interface ExperimentMapper {
    @Throws(JSONException::class)
    fun toJsonObject(experiments: MutableList<String>?, metaData: SessionMetaData?): JSONObject?
}
