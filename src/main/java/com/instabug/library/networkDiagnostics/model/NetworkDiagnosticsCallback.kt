package com.instabug.library.networkDiagnostics.model

/** Set by the app to hear of a day on which most of the SDK's requests failed (date as dd-MM-yyyy). */
fun interface NetworkDiagnosticsCallback {
    fun onReady(date: String, totalRequests: Int, failedRequests: Int)
}
