package com.instabug.library.logging.listeners.networklogs

/** What an app's [NetworkLogListener] sees of a captured request, and may give back changed. */
data class NetworkLogSnapshot(
    val url: String?,
    val requestHeaders: Map<String, Any?>?,
    val requestBody: String?,
    val responseHeaders: Map<String, Any?>?,
    val responseBody: String?,
    val responseCode: Int,
)
