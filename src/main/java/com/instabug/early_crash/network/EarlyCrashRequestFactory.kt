/*
 * Builds the POST /crashes request for a cached early-crash payload. It first resolves an app
 * token. If a token is found, it rewrites the payload's feature-flag data in place according to
 * the configured flags mode, then uses that same JSONObject as the request body. If no token can
 * be found, the result is null and the payload is left unchanged.
 */
package com.instabug.early_crash.network

import com.instabug.commons.logging.logError
import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.featuresflags.HelperMethods
import com.instabug.library.featuresflags.di.FeaturesFlagServiceLocator
import com.instabug.library.featuresflags.mappers.featuresFlagsAsJson
import com.instabug.library.networkv2.request.AppTokenProvider
import com.instabug.library.networkv2.request.Request
import com.instabug.library.settings.SettingsManager
import org.json.JSONArray
import org.json.JSONObject

class EarlyCrashRequestFactory(
    private val settingsManager: SettingsManager
) : ParameterizedFactory<Request?, JSONObject> {

    override fun create(type: JSONObject): Request? =
        createTokenProvider(type)?.let { tokenProvider ->
            type.updateFeatureFlags()
            Request.Builder()
                .endpoint("/crashes")
                .method("POST")
                .tokenProvider(tokenProvider)
                .setRequestBodyJsonObject(type)
                .build()
        }

    private fun JSONObject.getNullableString(k: String) = runCatching { getString(k) }.getOrNull()

    private fun createTokenProvider(jsonObject: JSONObject): AppTokenProvider? =
        (jsonObject.getNullableString(APP_TOKEN) ?: settingsManager.getEarlyAppToken()).let {
            if (it != null) createTokenProvider(it) else null
        }.also {
            if (it == null) {
                logError("Early crash request factory cannot resolve Instabug SDK app token")
            }
        }

    private fun createTokenProvider(token: String) = object : AppTokenProvider {
        override fun getAppToken(): String = token
    }

    // Rewrites the "ff" feature flags entry according to the configured flags mode.
    private fun JSONObject.updateFeatureFlags() {
        // Every failure is swallowed, so the payload stays as it was at the moment of the failure.
        runCatching {
            val featuresFlagsProvider = FeaturesFlagServiceLocator.featuresFlagsConfigsProvider
            when (featuresFlagsProvider.mode) {
                // Mode 0 removes the flags completely.
                0 -> {
                    remove("ff")
                }
                1 -> {
                    // In mode 1, getJSONArray throws if "ff" is missing. That throw ends the
                    // rewrite and leaves the payload unchanged.
                    val flags = getJSONArray("ff")
                    put("ff", featuresFlagsAsJson(flags))
                }
                2 -> {
                    // Either array defaults to empty when it is missing or invalid. For example, 2
                    // flags plus 1 existing experiment gives 3 experiments and no "ff".
                    val flags = runCatching { getJSONArray("ff") }.getOrElse { JSONArray() }
                    val experiments = runCatching { getJSONArray("experiments") }.getOrElse { JSONArray() }
                    for (i in 0 until flags.length()) {
                        val flag = flags.getJSONObject(i)
                        experiments.put(HelperMethods.formatFeaturesFlagList(flag))
                    }
                    put("experiments", experiments)
                    remove("ff")
                }
                else -> Unit
            }
        }
    }

    companion object {
        private const val APP_TOKEN = "application_token"
    }

}
