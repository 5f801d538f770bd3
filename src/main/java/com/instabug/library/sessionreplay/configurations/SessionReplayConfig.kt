package com.instabug.library.sessionreplay.configurations

import com.instabug.library.visualusersteps.ReproConfigurationsProvider

/** Session replay's settings: the backend's (the config's "session_replay" section) and the app's switches. */
internal interface SessionReplayConfig : ReproConfigurationsProvider {
    val networkLogLimit: Int
    val screenshotsCompressionQuality: Float
    val maxSDKSize: Float
    val maxLogs: Int
    val samplingRate: Int
    val maxSessionSize: Float
    val maxScreenshotsSizePerSession: Float
    val isMonitoringAvailable: Boolean
    val isCallbackEnabled: Boolean
    val isNetworkLogsAvailable: Boolean
    val isSdkEnabled: Boolean
    val isUserStepsAvailable: Boolean
    val isIbgLogsEnabledSDK: Boolean
    val isNetworkLogsEnabledSDK: Boolean
    val isUserStepsEnabled: Boolean
    val isIbgLogsAvailable: Boolean
    val isSrEnabled: Boolean
    val isUserStepsEnabledSDK: Boolean
    val isSrAvailable: Boolean
    val isNetworkLogsEnabled: Boolean
    val isReproStepsFlag: Boolean
    val isSessionLogsEnabled: Boolean
    val isIbgLogsActive: Boolean
    val sessionLinkPrefix: String?
    fun setSdkEnabled(enabled: Boolean)
    fun setIbgLogsEnabledSDK(enabled: Boolean)
    fun setNetworkLogsEnabledSDK(enabled: Boolean)
    fun setUserStepsEnabledSDK(enabled: Boolean)
    fun setSrEnabledSDK(enabled: Boolean)

    /** The repro modes by report type; key 4 is session replay's. */
    fun handle(modesMap: MutableMap<Int, Int>)

    /** Takes the fetched feature config (its JSON text). */
    fun updateConfig(newConfig: String)

    /** The characters a log of [logType] may keep. */
    fun getLogCharLimit(logType: String): Int
}
