/*
 * Turns the backend features response into stored network-interception settings. onFeaturesResponse
 * reads the "network_config" object and, if it is present, runs the W3C, body-logging and
 * auto-masking parsers in turn, each writing into the provider. If the object is absent, the whole
 * provider is reset instead.
 */
package com.instabug.library.networkinterception.config

import com.instabug.library.featuresflags.configs.FeatureFlagsConfigsHandler
import com.instabug.library.internal.crossplatform.CPConfigurationsProvider
import org.json.JSONArray
import org.json.JSONObject

class NetworkConfigParser(
    private val configurationProvider: IBGNetworkInterceptionConfigurationProvider,
    private val cpConfigurationsProvider: CPConfigurationsProvider,
) : FeatureFlagsConfigsHandler {

    override fun onFeaturesResponse(featuresResponse: JSONObject) {
        val networkConfig = featuresResponse.optJSONObject("network_config")
        if (networkConfig != null) {
            parseW3CConfig(networkConfig)
            parseNetworkLogBody(networkConfig)
            // A missing or non-object "sdk_automasking" value gives null, which clears the masking
            // settings through resetAutoMasking.
            parseAutoMasking(networkConfig.optJSONObject("sdk_automasking"))
        } else {
            configurationProvider.reset()
        }
        // Runs after both branches, so the cross-platform side is notified only once stored values
        // are already updated or reset.
        cpConfigurationsProvider.onFeaturesUpdated()
    }

    private fun parseAutoMasking(sdkAutoMasking: JSONObject?) {
        if (sdkAutoMasking != null) {
            // A missing or non-numeric "enabled" field yields 0.0 rather than throwing.
            val percent = sdkAutoMasking.optDouble("enabled", 0.0)
            configurationProvider.setAutoMaskingFeatureAvailabilityPercentage(percent)
            // A missing addition array stores an empty set, so a masking section without
            // "header_additions" or "query_additions" replaces earlier backend keys with none.
            parseHeaderAdditions(sdkAutoMasking.optJSONArray("header_additions"))
            parseQueryAdditions(sdkAutoMasking.optJSONArray("query_additions"))
        } else {
            configurationProvider.resetAutoMasking()
        }
    }

    private fun parseNetworkLogBody(networkConfig: JSONObject) {
        //     {
        //    "network_config": {
        //        "log_body": true,
        //    }
        val isReportingEnabled = networkConfig.optBoolean("log_body", true)
        // A missing "log_body" field reads as true, so backend permission for body capture is
        // withdrawn only by an explicit false.
        configurationProvider.isNetworkLogBodyEnabledByBE = isReportingEnabled
    }

    private fun parseW3CConfig(networkConfig: JSONObject) {
//        {
//            "network_config": {
//            "w3c_external_trace_id_enabled": 100,
//            "w3c_generated_header": true,
//            "w3c_caught_header": true
//        }
//        }
        val percent = networkConfig.optDouble("w3c_external_trace_id_enabled", 0.0)
        // When these fields are absent, the percentage becomes 0.0 and both attaching flags become
        // false.
        configurationProvider.setW3CNetworkExternalTraceIdFeatureAvailabilityPercentage(percent)
        val generatedHeader = networkConfig.optBoolean("w3c_generated_header", false)
        configurationProvider.setAttachingGeneratedW3CExternalTraceIdFeatureAvailable(generatedHeader)
        val capturedHeader = networkConfig.optBoolean("w3c_caught_header", false)
        configurationProvider.setAttachingCapturedW3CExternalTraceIdFeatureAvailable(capturedHeader)
    }

    private fun JSONArray.parseStringSet(): HashSet<String> {
        val result = hashSetOf<String>()
        for (i in 0 until length()) {
            // Each element is stored as its string form, and repeated values collapse into one
            // entry because the result is a set.
            result.add(get(i)?.toString().orEmpty())
        }
        return result
    }

    private fun parseHeaderAdditions(headerAdditions: JSONArray?) {
        // A null array gives an empty set through orEmpty rather than leaving the previous keys in
        // place.
        val updatedHeaderKeys = headerAdditions?.parseStringSet().orEmpty()
        configurationProvider.autoMaskingBEHeaderKeys = updatedHeaderKeys
    }

    private fun parseQueryAdditions(queryAdditions: JSONArray?) {
        val updatedQueryKeys = queryAdditions?.parseStringSet().orEmpty()
        configurationProvider.autoMaskingBEQueryKeys = updatedQueryKeys
    }
}
