/*
 * Copies the feature_flags block of a features response into the configs provider and then tells
 * the manager whether flags are enabled or disabled.
 */
package com.instabug.library.featuresflags.configs

import com.instabug.library.featuresflags.constants.FFMode
import com.instabug.library.featuresflags.managers.FeatureFlagsManager
import org.json.JSONObject

internal class FeatureFlagsConfigsUpdater(
    private val featureFlagsConfigsProvider: FeatureFlagsConfigsProvider,
    private val featureFlagsManager: FeatureFlagsManager
) : FeatureFlagsConfigsHandler {

    override fun onFeaturesResponse(featuresResponse: JSONObject) {
        val featureFlagsJsonObject = featuresResponse.optJSONObject("feature_flags")
        // A missing block or missing key falls back to experiments mode and a limit of 200, so
        // flags stay enabled unless the response sends mode 0.
        featureFlagsConfigsProvider.mode = featureFlagsJsonObject?.optInt("mode", FFMode.EXPERIMENTS) ?: FFMode.EXPERIMENTS
        featureFlagsConfigsProvider.storeLimit = featureFlagsJsonObject?.optInt("limit", 200) ?: 200

        if (featureFlagsConfigsProvider.mode == FFMode.DISABLED) {
            featureFlagsManager.onFeatureFlagsDisabled()
        } else {
            featureFlagsManager.onFeatureFlagsEnabled()
        }
    }

}
