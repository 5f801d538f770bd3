/*
 * Turns cached execution traces into a JSON array, one object per trace. Each object uses short
 * keys for the name, start time, duration, attributes and background flag. The list mapping calls
 * the private per-trace mapping, which calls the attribute conversion for non-empty attributes.
 */
package com.instabug.apm.networking.mapping.executiontraces

import com.instabug.apm.cache.model.ExecutionTraceCacheModel
import com.instabug.library.map.Mapper

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONObject

internal class ExecutionTraceMapperImpl : Mapper<List<ExecutionTraceCacheModel>?, JSONArray?> {

    companion object {
        @JvmStatic
        fun create(): Mapper<@JvmSuppressWildcards List<ExecutionTraceCacheModel>?, JSONArray?> {
            return ExecutionTraceMapperImpl()
        }
    }

    override fun map(from: List<ExecutionTraceCacheModel>?): JSONArray? {
        // Both a null list and an empty list produce null, not an empty array.
        from?.takeIf { it.isNotEmpty() }?.let {
            val mappedExecutionTracesList = it.map { cacheModel -> map(cacheModel) }
            return JSONArray(mappedExecutionTracesList)
        }

        return null
    }

    private fun map(cacheModel: ExecutionTraceCacheModel): JSONObject =
        JSONObject().apply {
            put("n", cacheModel.name)
            put("st", cacheModel.startTime)
            put("dmus", cacheModel.duration)
            // The att key is left out entirely when the attributes are null or empty.
            cacheModel.attrs?.takeIf { it.isNotEmpty() }?.let { put("att", toJsonObject(it)) }
            put("bg", cacheModel.startedInBackground())
        }

    private fun toJsonObject(attrs: Map<String, String>): JSONObject {
        return JSONObject().also { apply ->
            attrs.keys.forEach {key ->
                apply.put(key,attrs[key])
            }
        }
    }
}
