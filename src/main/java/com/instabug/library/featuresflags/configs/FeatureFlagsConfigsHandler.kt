package com.instabug.library.featuresflags.configs

import org.json.JSONObject

/** Reads its own section of the fetched feature config. */
interface FeatureFlagsConfigsHandler {
    fun onFeaturesResponse(featuresResponse: JSONObject)
}
