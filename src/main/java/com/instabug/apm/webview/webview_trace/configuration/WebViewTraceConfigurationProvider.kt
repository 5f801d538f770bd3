/*
 * Declares the WebView trace settings: stored limits and switches, a combined enabled state, a
 * runtime SDK switch, and a reset of stored values.
 */
package com.instabug.apm.webview.webview_trace.configuration

internal interface WebViewTraceConfigurationProvider {

    val enabled: Boolean

    var featureEnabled: Boolean

    var requestLimit: Int

    var storeLimit: Int

    var maxCallbackThresholdMs: Int

    var partialViewEnabled: Boolean

    var partialViewPercentage: Float

    fun setSdkEnabled(sdkEnabled: Boolean)

    fun reset()
}
