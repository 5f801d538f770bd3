/*
 * Reads the ui.webviews section of a configuration JSON into the WebView trace provider. A missing
 * section, or a disabled feature, clears the stored settings. Parse errors are reported and logged
 * instead of thrown, so values written before the error stay written.
 */
package com.instabug.apm.webview.webview_trace.configuration

import com.instabug.apm.configuration.ConfigurationHandler
import com.instabug.apm.logger.APMLogger
import com.instabug.library.core.InstabugCore
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

internal class WebViewTraceConfigurationHandler(
    private val configurationProvider: WebViewTraceConfigurationProvider,
) : ConfigurationHandler {

    override fun handleConfigurations(configsJson: JSONObject?) {
        // The elvis operator fires only when configsJson, ui or webviews is absent. run returns a
        // non-null Result even on failure, so an error does not trigger a reset.
        configsJson?.optJSONObject("ui")?.optJSONObject("webviews")?.run {
            runCatching {
                parseWebViewConfigs()
            }.onFailure { error ->
                val errorMessage = constructErrorMessage(null, error)
                InstabugCore.reportError(error, errorMessage)
                InstabugSDKLogger.e("IBG-Core", errorMessage, error)
            }
        } ?: resetAndLogNotParsed()
    }

    override fun reset() {
        configurationProvider.reset()
    }

    private fun JSONObject.parseWebViewConfigs() {
        // An absent flag counts as false, so the feature is disabled and every stored value is
        // cleared.
        val enabled = optBoolean("enabled", false)
        configurationProvider.featureEnabled = enabled
        if (enabled) {
            cacheWebViewConfigs()
        } else {
            reset()
        }
    }

    private fun JSONObject.cacheWebViewConfigs() {
        // These fallbacks match the provider's defaults. Values are stored raw, and the provider
        // applies limit constraints when they are read.
        configurationProvider.requestLimit = optInt("limit_per_request", 200)
        configurationProvider.storeLimit = optInt("store_limit", 1000)
        configurationProvider.maxCallbackThresholdMs = optInt("max_callback_threshold_ms", 2000)
        configurationProvider.partialViewEnabled = optBoolean("partial_enabled", false)
        // For example, an absent partial_percentage is stored as 0.75f.
        configurationProvider.partialViewPercentage =
            optDouble("partial_percentage", 0.75).toFloat()
    }

    private fun resetAndLogNotParsed() {
        APMLogger.logSDKProtected("Can't parse WebViews configurations, object is null.")
        reset()
    }
}
