package com.instabug.library.sessionreplay.configurations

/** Session replay's switches as its monitoring reports them. */
internal interface SRConfigurationsProvider {
    fun isMonitoringAvailable(): Boolean
    fun isScreenRecordingDisabled(): Boolean
    fun isNetworkLogsDisabled(): Boolean
    fun isUserStepsDisabled(): Boolean
    fun isScreenshotsDisabled(): Boolean
    fun isScreenshotsMetadataDisabled(): Boolean
    fun isSessionStorageLimited(): Boolean
    fun isScreenshotsStorageLimited(): Boolean
    fun isReproScreenshotsAvailable(): Boolean
    fun isAggregateStorageLimited(): Boolean
}

/** The settings session replay's capture reads. */
internal interface SessionReplayConfigurations {
    val screenshotQuality: Float
}
