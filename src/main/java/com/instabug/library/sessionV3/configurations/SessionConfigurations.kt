/*
 * Holds the sessions feature switches and the custom-store-rate threshold in corePref delegates
 * under fixed keys, with the defaults shown, and refreshes all of them on every features response.
 * The three interfaces give consumers narrow views; SessionConfigs implements all three, directly
 * or through inheritance.
 */
package com.instabug.library.sessionV3.configurations

import com.instabug.library.Instabug
import com.instabug.library.featuresflags.configs.FeatureFlagsConfigsHandler
import com.instabug.library.internal.sharedpreferences.corePref
import com.instabug.library.sessioncontroller.ManualSessionControlConfig
import org.json.JSONObject

internal interface SessionConfigurations {
    fun isSessionEnabled(): Boolean
    fun isV3SessionEnabled(): Boolean
}

internal interface RatingDialogDetectionConfigs {
    fun isEnabled(): Boolean
}

internal interface RateDetectionConfigurations : RatingDialogDetectionConfigs {
    fun isCustomStoreRateEnabled(): Boolean

    /** Micros after the app's custom rating call within which a rating dialog counts as its own. */
    fun getCustomStoreRateThreshold(): Long
}

/**
 * The sessions' section of the fetched feature config:
 * `"sessions": {"v3_enabled", "control_session_manually", "rdd_enabled", "csr_enabled", "csr_threshold_micros"}`.
 */
internal object SessionConfigs : SessionConfigurations, RateDetectionConfigurations, FeatureFlagsConfigsHandler {
    private var v3Enabled by corePref("ibg_v3_sessions_enabled", true)
    private var ratingDialogDetectionEnabled by corePref("ibg_rdd_enabled", true)
    private var customStoreRateEnabled by corePref("ibg_csr_enabled", false)
    private var csrThresholdMicros by corePref("ibg_csr_threshold_micros", 60_000_000L)

    /**
     * Requires both the SDK and v3 to be on. isV3SessionEnabled ignores the SDK state;
     * SessionManager checks this one before starting a session and that one before sending.
     */
    override fun isSessionEnabled() = Instabug.isEnabled() && v3Enabled
    override fun isV3SessionEnabled() = v3Enabled
    override fun isEnabled() = ratingDialogDetectionEnabled
    override fun isCustomStoreRateEnabled() = customStoreRateEnabled
    override fun getCustomStoreRateThreshold() = csrThresholdMicros

    override fun onFeaturesResponse(featuresResponse: JSONObject) {
        val sessions = featuresResponse.optJSONObject("sessions")
        // A response without a "sessions" section resets every value to its default instead of
        // keeping the previous value. For example, csrThresholdMicros goes back to 60_000_000,
        // which is 60 seconds.
        v3Enabled = sessions?.optBoolean("v3_enabled", true) ?: true
        ratingDialogDetectionEnabled = sessions?.optBoolean("rdd_enabled", true) ?: true
        customStoreRateEnabled = sessions?.optBoolean("csr_enabled", false) ?: false
        csrThresholdMicros = sessions?.optLong("csr_threshold_micros", 60_000_000L) ?: 60_000_000L
        // Called even when the section is null, so a missing section is left to that config's own
        // handling.
        ManualSessionControlConfig.applyConfig(sessions)
    }
}
