/*
 * Converts an EarlyCrash into the JSON crash payload. It copies the state's early items first and
 * then adds crash fields. Because a later put replaces an earlier one, any state item with the
 * same key as reported_at, title, threads_details or handled is overwritten.
 */
package com.instabug.early_crash.model

import com.instabug.library.map.Mapper
import com.instabug.library.model.State
import org.json.JSONObject

class EarlyCrashToJsonMapper : Mapper<EarlyCrash, JSONObject> {

    private fun JSONObject.fillFromState(state: State) {
        for (entry in state.earlyStateItems) {
            fillWithStateItem(entry)
        }
    }

    private fun <T> JSONObject.fillWithStateItem(entry: State.StateItem<T>) {
        val key = entry.key
        val value = entry.value
        // Items with a null key or a null value are skipped.
        if (key != null && value != null) {
            put(key, value)
        }
    }

    override fun map(from: EarlyCrash) = JSONObject().apply {
        from.state?.let { fillFromState(it) }

        // The crash id is only used as reported_at when the state doesn't provide one.
        var crashId: Long? = from.id
        // A null state and a reportedAt of 0 are treated the same way. For example, id 42 with a
        // reportedAt of 0 writes reported_at = 42.
        if ((from.state?.reportedAt ?: 0L) != 0L) {
            crashId = null
        }
        crashId?.let { put("reported_at", it) }

        from.message?.let { put("title", it) }
        from.threadsDetails?.let { put("threads_details", it) }
        put("handled", false)
    }

    companion object

}
