/*
 * Flat, fully resolved web view trace row as written to and read from the cache.
 */
package com.instabug.apm.webview.webview_trace.model

internal data class WebViewCacheModel(
    val url: String,
    val startTimeStampMicro: Long,
    val durationMicro: Long,
    val isFulScreen: Boolean,
    val vitalsJsonObject: String?
)
