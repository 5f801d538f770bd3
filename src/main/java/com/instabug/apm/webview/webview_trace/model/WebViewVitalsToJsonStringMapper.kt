/*
 * Serializes a web view's vitals map to a JSON string, keeping only the known vital keys.
 */
package com.instabug.apm.webview.webview_trace.model

import com.instabug.library.map.Mapper
import org.json.JSONObject

internal class WebViewVitalsToJsonStringMapper : Mapper<Map<String, Double>?, String?> {
    private fun putDouble(jsonObject: JSONObject, key: String, vitalsMap: Map<String, Double>) {
        vitalsMap[key]?.let { jsonObject.put(key, it) }
    }

    private fun putLong(jsonObject: JSONObject, key: String, vitalsMap: Map<String, Double>) {
        // toLong truncates toward zero, so 2500.9 is written as 2500.
        vitalsMap[key]?.let { jsonObject.put(key, it.toLong()) }
    }


    override fun map(from: Map<String, Double>?): String? =
        from
            ?.filter { e -> e.key in VitalEvents }
            ?.ifEmpty { null }
            ?.let { vitalsMap ->
                JSONObject()
                    .apply {
                        putLong(this, "lcp_mus", vitalsMap)
                        // cls stays a double, while the microsecond vitals are written as whole
                        // numbers.
                        putDouble(this, "cls", vitalsMap)
                        putLong(this, "fid_mus", vitalsMap)
                    }
                    .toString()
            }


    companion object {
        @JvmStatic
        fun create(): Mapper<Map<String, Double>, String?> {
            return WebViewVitalsToJsonStringMapper()
        }
    }
}
