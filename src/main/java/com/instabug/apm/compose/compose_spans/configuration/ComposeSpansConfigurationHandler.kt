/*
 * Reads the compose span settings from a remote configuration JSON object and writes them into a
 * ComposeSpansConfigurationProvider, which persists them. handleConfigurations is the entry point.
 * A null object is ignored. An object without the "composables" key resets the provider. An object
 * with that key goes through parseComposeConfigs, which either resets the provider or caches each
 * value, depending on the nested enabled flag. Any exception thrown while parsing is caught,
 * reported and logged, so a malformed payload does not propagate to the caller.
 */
package com.instabug.apm.compose.compose_spans.configuration

import com.instabug.apm.compose.compose_spans.configuration.ComposeSpansConfigurationProviderImpl.Companion.DEFAULT_COMPOSE_CACHED_LIMIT_PER_REQUEST
import com.instabug.apm.compose.compose_spans.configuration.ComposeSpansConfigurationProviderImpl.Companion.DEFAULT_COMPOSE_CACHED_SPANS_STORE_LIMIT
import com.instabug.apm.compose.compose_spans.configuration.ComposeSpansConfigurationProviderImpl.Companion.DEFAULT_COMPOSE_CUSTOM_LAYOUT_BE_ENABLED
import com.instabug.apm.compose.compose_spans.configuration.ComposeSpansConfigurationProviderImpl.Companion.DEFAULT_COMPOSE_UI_HANGS_BE_ENABLED
import com.instabug.apm.compose.compose_spans.configuration.ComposeSpansConfigurationProviderImpl.Companion.DEFAULT_SCREEN_LOADING_SEGMENTATION_BE_ENABLED
import com.instabug.apm.configuration.ConfigurationHandler
import com.instabug.apm.logger.APMLogger
import com.instabug.library.core.InstabugCore
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

internal class ComposeSpansConfigurationHandler(private val composeConfigurationProvider: ComposeSpansConfigurationProvider) :
    ConfigurationHandler {
    /**
     * A null argument does nothing at all and leaves the stored values in place. Only a non-null
     * object that lacks the parent key triggers a reset.
     */
    override fun handleConfigurations(configsJson: JSONObject?) {
        configsJson?.let {
            runCatching {
                if (it.has(COMPOSE_CONFIGS_PARENT_KEY)) parseComposeConfigs(it)
                else handleNullConfigurationsObject()
            }.onFailure { error ->
                val message = constructErrorMessage(null, error)
                InstabugCore.reportError(error, message)
                InstabugSDKLogger.e("IBG-Core", message, error)
            }
        }
    }

    /**
     * If the parent key maps to something that is not a JSON object, optJSONObject yields null,
     * and nothing is written or reset. For example, {"composables": {"enabled": true,
     * "store_limit": 500}} stores true and 500, and the other four values fall back to their
     * defaults.
     */
    private fun parseComposeConfigs(json: JSONObject) {
        json.optJSONObject(COMPOSE_CONFIGS_PARENT_KEY)?.let { composeLevelConfigs ->
            val isEnabled = composeLevelConfigs.optBoolean(FEATURE_KEY, false)
            // The flag is written before the branch. When it is false, the reset that follows
            // clears this value along with the rest of the stored settings.
            composeConfigurationProvider.featureEnabled = isEnabled
            if (!isEnabled) {
                reset()
            } else {
                cacheComposeConfigs(composeLevelConfigs)
            }
        }
    }

    /**
     * Each missing key falls back to the default shared with the provider. A partial object
     * therefore still overwrites every stored value instead of keeping older ones.
     */
    private fun cacheComposeConfigs(json: JSONObject) {
        composeConfigurationProvider.composeCustomLayoutBEEnabled =
            json.optBoolean(LAYOUT_ENABLED_KEY, DEFAULT_COMPOSE_CUSTOM_LAYOUT_BE_ENABLED)
        composeConfigurationProvider.screenLoadingSegmentationBeEnabled =
            json.optBoolean(SCREEN_LOADING_ENABLED_KEY, DEFAULT_SCREEN_LOADING_SEGMENTATION_BE_ENABLED)
        composeConfigurationProvider.setUiHangsBeEnabled(json.optBoolean(UI_HANGS_ENABLED_KEY, DEFAULT_COMPOSE_UI_HANGS_BE_ENABLED))
        composeConfigurationProvider.requestLimit =
            json.optInt(LIMIT_PER_REQUEST_KEY, DEFAULT_COMPOSE_CACHED_LIMIT_PER_REQUEST)
        composeConfigurationProvider.storeLimit =
            json.optInt(STORE_LIMIT_KEY, DEFAULT_COMPOSE_CACHED_SPANS_STORE_LIMIT)
    }

    private fun handleNullConfigurationsObject() {
        APMLogger.logSDKProtected("Can't parse compose spans configurations, object is null.")
        reset()
    }

    override fun reset() {
        composeConfigurationProvider.reset()
    }

    /**
     * The enabled key and the keys below it are looked up inside the composables object, not at
     * the top level of the payload.
     */
    companion object {
        // Configurations parent key
        private const val COMPOSE_CONFIGS_PARENT_KEY = "composables"

        private const val FEATURE_KEY = "enabled"
        private const val UI_HANGS_ENABLED_KEY = "ui_hangs_enabled"
        private const val SCREEN_LOADING_ENABLED_KEY = "screen_loading_enabled"
        private const val LAYOUT_ENABLED_KEY = "custom_ibg_compose_layout_enabled"
        private const val LIMIT_PER_REQUEST_KEY = "limit_per_request"
        private const val STORE_LIMIT_KEY = "store_limit"
    }
}
