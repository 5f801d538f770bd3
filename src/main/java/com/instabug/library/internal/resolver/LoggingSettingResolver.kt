/*
 * Turns the disk-log section of the fetched config into size limits and keeps that section's JSON
 * in the core preferences, so the limits are still there after a restart. A config response
 * replaces both the copy in memory and the stored JSON. Otherwise the first read parses the stored
 * JSON.
 */
package com.instabug.library.internal.resolver

import com.instabug.library.featuresflags.configs.FeatureFlagsConfigsHandler
import com.instabug.library.internal.sharedpreferences.corePref
import org.json.JSONObject

/** Size limits of the SDK's disk logs, in KB. */
class LoggingSettings(private val maxTotalSize: Long, private val maxFileSize: Long) {
    fun getMaxTotalSize() = maxTotalSize
    fun getMaxFileSize() = maxFileSize
}

/**
 * The disk logs' section of the fetched feature config:
 * `"sdk_logs": {"enabled", "max_total_size_kb", "max_file_size_kb"}`; no settings while they are off.
 */
internal class LoggingSettingResolver private constructor() : FeatureFlagsConfigsHandler {

    private var stored: String? by corePref("ibg_sdk_logs_settings", null as String?)

    @Volatile
    private var settings: LoggingSettings? = null
    private var loaded = false

    fun getLoggingSettings(): LoggingSettings? {
        // While nothing is stored, loaded stays false, so each read checks the preferences again.
        if (!loaded) stored?.let { json ->
            settings = parse(JSONObject(json))
            loaded = true
        }
        return settings
    }

    override fun onFeaturesResponse(featuresResponse: JSONObject) {
        val section = featuresResponse.optJSONObject("sdk_logs")
        // A missing section clears both the settings and the stored JSON, since storing null
        // removes the key.
        settings = section?.let(::parse)
        stored = section?.toString()
        loaded = true
    }

    /**
     * Example: {"enabled": true} gives 20000 KB total and 5000 KB per file. A section without
     * "enabled": true gives null.
     */
    private fun parse(section: JSONObject): LoggingSettings? = section.takeIf { it.optBoolean("enabled", false) }?.let {
        LoggingSettings(it.optLong("max_total_size_kb", 20000L), it.optLong("max_file_size_kb", 5000L))
    }

    companion object {
        private val instance = LoggingSettingResolver()

        @JvmStatic
        fun getInstance() = instance
    }
}
