/*
 * Turns cached WebView trace models into a JSON array with short keys for syncing. The untyped map
 * casts its input and delegates to the typed one, which folds each model into the array; any error
 * while building is reported as a non-fatal and yields null.
 */
package com.instabug.apm.webview.webview_trace

import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps a list of [WebViewCacheModel] objects to a [JSONArray] of [JSONObject]s
 */
internal class WebViewCacheModelToJsonMapper : Mapper<Any?, Any?> {

    override fun map(from: Any?): Any? {
        // The unchecked cast sits outside runCatching, so a non-list argument throws here instead
        // of being reported.
        return map(from as List<WebViewCacheModel?>?)
    }

    fun map(from: List<WebViewCacheModel?>?): JSONArray? = runCatching {
        // Null and empty input both give null, not an empty array.
        if (from.isNullOrEmpty()) return null
        // A null model appends a null entry, so list positions are kept.
        from.fold(JSONArray()) { acc, model -> acc.put(model?.toJsonObject()) }
    }.onFailure { error ->
        IBGDiagnostics.reportNonFatal(error, "Error occurred while syncing WebViewTraces")
    }.getOrNull()

    private fun WebViewCacheModel.toJsonObject(): JSONObject {
        return JSONObject().apply {
            put("u", url)
            put("st", startTimeStampMicro)
            put("dmus", durationMicro)
            put("fsc", isFulScreen)
            // Blank vitals are omitted. Malformed vitals JSON throws, which makes the whole batch
            // null through runCatching.
            vitalsJsonObject?.takeIf { it.isNotBlank() }?.let {
                put("vtl", JSONObject(it))
            }
        }
    }
}
