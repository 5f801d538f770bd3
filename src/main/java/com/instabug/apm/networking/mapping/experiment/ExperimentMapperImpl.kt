/*
 * Serializes experiment strings into a JSON object under "expl" and adds a "dxrl" count when
 * session metadata reports dropped experiments.
 */
package com.instabug.apm.networking.mapping.experiment

import com.instabug.apm.cache.model.SessionMetaData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class ExperimentMapperImpl : ExperimentMapper {
    @Throws(JSONException::class)
    override fun toJsonObject(experiments: MutableList<String>?, metaData: SessionMetaData?): JSONObject? {
        if (experiments == null) {
            return null
        }

        // Missing metadata counts as zero dropped. Only an empty list with no drops gives null, so
        // an empty list with a count of 2 still yields {"expl":[],"dxrl":2}.
        val droppedCount = metaData?.getDroppedExperimentsCount(experiments.size) ?: 0
        if (experiments.isEmpty() && droppedCount <= 0) {
            return null
        }

        return JSONObject().apply {
            put("expl", JSONArray(experiments))
            if (droppedCount > 0) {
                put("dxrl", droppedCount)
            }
        }
    }
}
