/*
 * Converts an in-progress web view trace into its storable cache row. It takes the start time from
 * the first event capture and derives the duration from the two captures. Vitals are serialized
 * through the injected mapper.
 */
package com.instabug.apm.webview.webview_trace.model

import com.instabug.library.map.Mapper

internal class WebViewTraceModelToCacheModelMapper(
    private val vitalsJsonMapper: Mapper<Map<String, Double>?, String?>
) : Mapper<WebViewTraceModel, WebViewCacheModel?> {

    // Returns null unless url, both captures and the screen size are all known
    override fun map(from: WebViewTraceModel): WebViewCacheModel? {
        val url = from.url ?: return null
        val firstEventTimeCapture = from.firstEventTimeCapture ?: return null
        val lastEventTimeCapture = from.lastEventTimeCapture ?: return null
        val fullScreen = from.isFullScreen ?: return null
        return WebViewCacheModel(
            url,
            firstEventTimeCapture.timeStampMicro,
            lastEventTimeCapture.getDurationMicroStartingFrom(
                firstEventTimeCapture
            ),
            fullScreen,
            vitalsJsonMapper.map(from.vitals)
        )
    }
}
