package com.instabug.library.networkDiagnostics.manager

import com.instabug.library.networkDiagnostics.model.NetworkDiagnosticsCallback

/** Counts the SDK's requests that succeed and fail, and reports a day on which most failed. */
interface NetworkDiagnosticsController {
    fun start()
    fun onRequestFailed()
    fun onRequestSucceeded()
    fun clearCache()
    fun deliverDiagnostics(networkDiagnosticsCallback: NetworkDiagnosticsCallback)
}
