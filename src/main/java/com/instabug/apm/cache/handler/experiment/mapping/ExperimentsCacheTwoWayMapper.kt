/*
 * Converts an experiments list to the UTF-8 bytes of a JSON array and back; instances come only
 * from createInstance.
 */
package com.instabug.apm.cache.handler.experiment.mapping

import com.instabug.library.map.TwoWayMapper
import org.json.JSONArray

/** Experiments kept as the UTF-8 bytes of a JSON array of strings. */
class ExperimentsCacheTwoWayMapper private constructor() : TwoWayMapper<List<String>, ByteArray> {

    override fun mapForwards(from: List<String>): ByteArray = JSONArray(from).toString().toByteArray(Charsets.UTF_8)

    /**
     * Each element is read with getString, so non-string JSON values come back in string form;
     * malformed bytes throw.
     */
    override fun mapBackwards(from: ByteArray): List<String> =
        JSONArray(String(from, Charsets.UTF_8)).let { array -> List(array.length()) { array.getString(it) } }

    companion object {
        @JvmStatic
        fun createInstance(): TwoWayMapper<List<String>, ByteArray> = ExperimentsCacheTwoWayMapper()
    }
}
