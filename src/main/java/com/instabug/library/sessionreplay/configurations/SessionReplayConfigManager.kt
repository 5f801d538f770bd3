/*
 * Keeps session replay settings from two sources and combines them into the flags callers read.
 * Server values live in corePref-delegated properties and SDK-side switches live in plain
 * in-memory fields. updateConfig parses a config JSON string: it stores the top-level character
 * limits first, then the values from the "session_replay" section. Getters such as isSrEnabled or
 * isNetworkLogsEnabled AND a server availability flag with its SDK switch, so either side can turn
 * a feature off. handle derives the repro-step and screenshot switches from a mode map, and
 * getLogCharLimit maps a log type to its stored limit.
 */
package com.instabug.library.sessionreplay.configurations

import com.instabug.library.core.InstabugCore
import com.instabug.library.internal.sharedpreferences.corePref
import com.instabug.library.sessionreplay.SessionReplayPrefSpecs
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

internal class SessionReplayConfigManager : SessionReplayConfig {

    /**
     * The plain fields start true on every new instance and are changed only through setters or
     * handle, while the delegated fields go through corePref, so their values come from the
     * preference store rather than from this instance.
     */
    private var sdkEnabled = true
    private var srAvailable: Boolean
        by corePref(SessionReplayPrefSpecs.srAvailablePref())
    private var srEnabledSDK = true
    private var networkLogsAvailable: Boolean
        by corePref(SessionReplayPrefSpecs.networkLogsAvailablePref())
    private var networkLogsEnabledSDK = true
    override var networkLogLimit: Int
        by corePref(SessionReplayPrefSpecs.networkLogLimitPref())
        private set
    private var ibgLogsAvailable: Boolean
        by corePref(SessionReplayPrefSpecs.ibgLogsAvailablePref())
    private var ibgLogsEnabledSDK = true
    var ibgLogsLimit: Int
        by corePref(SessionReplayPrefSpecs.ibgLogsLimitPref())
        private set
    private var userStepsAvailable: Boolean
        by corePref(SessionReplayPrefSpecs.userStepsAvailablePref())
    private var userStepsEnabledSDK = true
    override var isReproScreenshotsAvailable: Boolean
        by corePref(SessionReplayPrefSpecs.reproScreenshotsAvailablePref())
    private var sessionLogsEnabled = true
    override var screenshotsCompressionQuality: Float
        by corePref(SessionReplayPrefSpecs.screenshotsCompressionQualityPref())
        private set
    private var reproStepsFlag = true
    override var maxSDKSize: Float
        by corePref(SessionReplayPrefSpecs.maxSdkSizePref())
        private set
    override var maxLogs: Int
        by corePref(SessionReplayPrefSpecs.maxLogsPref())
        private set
    override var samplingRate: Int
        by corePref(SessionReplayPrefSpecs.samplingRatePref())
        private set
    override var maxSessionSize: Float
        by corePref(SessionReplayPrefSpecs.maxSessionSizePref())
        private set
    override var maxScreenshotsSizePerSession: Float
        by corePref(SessionReplayPrefSpecs.maxScreenshotsSizePerSessionPref())
        private set
    override var isMonitoringAvailable: Boolean
        by corePref(SessionReplayPrefSpecs.monitoringAvailablePref())
    /**
     * These two are publicly settable and are also overwritten whenever handle finds key 4 in the
     * modes map.
     */
    override var isReproStepsEnabledSDK: Boolean = true
    override var isReproScreenShotsEnabledSDK: Boolean = true
    private var internalSessionLinkPrefix: String
        by corePref(SessionReplayPrefSpecs.internalSessionLinkPrefixPref())
    override var isCallbackEnabled: Boolean
        by corePref(SessionReplayPrefSpecs.callbackEnabledPref())
        private set

    override fun setSdkEnabled(enabled: Boolean) {
        sdkEnabled = enabled
    }

    override fun setIbgLogsEnabledSDK(enabled: Boolean) {
        ibgLogsEnabledSDK = enabled
    }

    override fun setNetworkLogsEnabledSDK(enabled: Boolean) {
        networkLogsEnabledSDK = enabled
    }

    override fun setUserStepsEnabledSDK(enabled: Boolean) {
        userStepsEnabledSDK = enabled
    }

    override fun setSrEnabledSDK(enabled: Boolean) {
        srEnabledSDK = enabled
    }

    override val isNetworkLogsAvailable: Boolean
        get() = networkLogsAvailable

    override fun handle(modesMap: MutableMap<Int, Int>) {
        // Only key 4 is read, and a missing key leaves every switch unchanged. A value of 0 turns
        // off repro steps, session logs and screenshots. A value of 1 enables repro steps but not
        // session logs or screenshots. A value of 2 or more enables all of them.
        val value = modesMap.get(4)
        value?.let {
            setReproStepsFlag(it > 0)
            isReproStepsEnabledSDK = it > 0
            setSessionLogsEnabled(it > 1)
            isReproScreenShotsEnabledSDK = it > 1
        }
    }

    override val reproProxyAuthId: Int
        get() = 3

    /**
     * All three conditions must hold, so isSrEnabled pulls in both srEnabledSDK and the server's
     * srAvailable. For example, a server "screenshots": false makes this false no matter what the
     * SDK switches say.
     */
    override val isReproScreenshotsEnabled: Boolean
        get() = isReproScreenShotsEnabledSDK && isSrEnabled &&
                isReproScreenshotsAvailable

    override val isReproStepsEnabled: Boolean
        get() = isReproStepsEnabledSDK && isSrEnabled

    fun setReproStepsFlag(enabled: Boolean) {
        reproStepsFlag = enabled
    }

    override val isSdkEnabled: Boolean
        get() = sdkEnabled

    override val isUserStepsAvailable: Boolean
        get() = userStepsAvailable

    override val isIbgLogsEnabledSDK: Boolean
        get() = ibgLogsEnabledSDK

    override val isNetworkLogsEnabledSDK: Boolean
        get() = networkLogsEnabledSDK

    override val isUserStepsEnabled: Boolean
        get() = isUserStepsAvailable && isUserStepsEnabledSDK

    override val isIbgLogsAvailable: Boolean
        get() = ibgLogsAvailable

    /**
     * Every session replay feature that checks this needs both the SDK switch and the server
     * "enabled" value.
     */
    override val isSrEnabled: Boolean
        get() = srEnabledSDK && isSrAvailable

    override val isUserStepsEnabledSDK: Boolean
        get() = userStepsEnabledSDK

    override val isSrAvailable: Boolean
        get() = srAvailable

    override val isNetworkLogsEnabled: Boolean
        get() = isNetworkLogsAvailable && isNetworkLogsEnabledSDK

    override val isReproStepsFlag: Boolean
        get() = reproStepsFlag

    override val isSessionLogsEnabled: Boolean
        get() = sessionLogsEnabled

    fun setSessionLogsEnabled(enabled: Boolean) {
        sessionLogsEnabled = enabled
    }

    override val isIbgLogsActive: Boolean
        get() = isIbgLogsAvailable && isIbgLogsEnabledSDK

    /**
     * "broken_link" is the default stored when the config has no "url", so callers get null
     * instead of that value.
     */
    override val sessionLinkPrefix: String?
        get() =
            internalSessionLinkPrefix
                .takeUnless { it == "broken_link" }

    // Reads the "session_replay" section and stores its values; null when the section is missing
    private fun parseSessionReplayJson(json: JSONObject): JSONObject? {
        // optJSONObject gives null when the key is absent or not an object, and then nothing below
        // is stored. Each opt call falls back to its default only when the key is absent. A
        // missing "enabled" therefore stores false, while the other availability flags default to
        // true.
        return json.optJSONObject("session_replay")?.also {
            srAvailable = it.optBoolean("enabled", false)
            networkLogsAvailable = it.optBoolean("network", true)
            userStepsAvailable = it.optBoolean("user_steps", true)
            isReproScreenshotsAvailable = it.optBoolean("screenshots", true)
            screenshotsCompressionQuality =
                it.optDouble("screenshots_compression", 0.25).toFloat()
            ibgLogsAvailable = it.optBoolean("instabug_log", true)
            maxSDKSize = it.optDouble("max_sdk_mb", 50.0).toFloat()
            maxLogs = it.optInt("max_logs", 500)
            samplingRate = it.optInt("sampling_rate", 30)
            maxSessionSize = it.optDouble("max_session_mb", 15.0).toFloat()
            maxScreenshotsSizePerSession = it.optDouble("max_session_screenshots_mb", 2.0).toFloat()
            isMonitoringAvailable = it.optBoolean("monitoring_metadata_enabled", true)
            internalSessionLinkPrefix = it.optString("url", "broken_link")
            isCallbackEnabled = it.optBoolean("callback_enabled", true)
        }
    }

    /**
     * The limits come from the top-level object, not from the "session_replay" section. A missing
     * "network_log_char_limit" stores 10 * 1024 = 10240.
     */
    private fun applyCharLimits(json: JSONObject): JSONObject {
        networkLogLimit = json.optInt("network_log_char_limit", 10 * 1024)
        ibgLogsLimit = json.optInt("instabug_log_char_limit", 500)
        return json
    }

    override fun updateConfig(newConfig: String) {
        runCatching {
            // applyCharLimits runs before the section is parsed, so the limits are updated even
            // when "session_replay" is absent. A malformed string makes the JSONObject constructor
            // throw, and the failure is handled below.
            val json = JSONObject(newConfig).let(::applyCharLimits)
            parseSessionReplayJson(json)
        }.onFailure {
            val errorMessage = constructErrorMessage(
                "Something Went Wrong While Handling Session Replay Configurations Change", it
            )
            InstabugCore.reportError(it, errorMessage)
            InstabugSDKLogger.e("IBG-Core", errorMessage, it)
        }
    }

    override fun getLogCharLimit(logType: String): Int {
        // Any type other than the two known strings gets Int.MAX_VALUE, so its logs are not held
        // to a character limit.
        return when (logType) {
            "IBG_LOG" -> {
                ibgLogsLimit
            }

            "NETWORK_LOG" -> {
                networkLogLimit
            }

            else -> {
                Int.MAX_VALUE
            }
        }
    }
}
