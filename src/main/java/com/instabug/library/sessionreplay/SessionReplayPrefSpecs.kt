/*
 * Pairs each session replay preference key with its default. The type of the default sets the type
 * of the stored value. Each call builds a new Pair.
 */
package com.instabug.library.sessionreplay

/** The session replay settings' keys in the core preferences, with their defaults. */
internal object SessionReplayPrefSpecs {
    fun srAvailablePref() = "ibg_sr_available" to false
    fun networkLogsAvailablePref() = "ibg_sr_network_logs_available" to true
    /**
     * 10 * 1024 gives a default of 10,240 characters.
     */
    fun networkLogLimitPref() = "ibg_sr_network_log_char_limit" to 10 * 1024
    fun ibgLogsAvailablePref() = "ibg_sr_ibg_logs_available" to true
    fun ibgLogsLimitPref() = "ibg_sr_ibg_log_char_limit" to 500
    fun userStepsAvailablePref() = "ibg_sr_user_steps_available" to true
    fun reproScreenshotsAvailablePref() = "ibg_sr_screenshots_available" to true
    fun screenshotsCompressionQualityPref() = "ibg_sr_screenshots_compression" to 0.25f
    /**
     * The three size defaults, 50, 15 and 2, are floats; the keys name them in MB.
     */
    fun maxSdkSizePref() = "ibg_sr_max_sdk_mb" to 50f
    fun maxLogsPref() = "ibg_sr_max_logs" to 500
    fun samplingRatePref() = "ibg_sr_sampling_rate" to 30
    fun maxSessionSizePref() = "ibg_sr_max_session_mb" to 15f
    fun maxScreenshotsSizePerSessionPref() = "ibg_sr_max_session_screenshots_mb" to 2f
    fun monitoringAvailablePref() = "ibg_sr_monitoring_available" to true
    fun internalSessionLinkPrefixPref() = "ibg_sr_session_link_prefix" to "broken_link"
    fun callbackEnabledPref() = "ibg_sr_callback_enabled" to true
}
