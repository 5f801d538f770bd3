package com.instabug.early_crash.configurations

import com.instabug.crash.configurations.CrashConfigurationProvider
import com.instabug.crash.utils.CrashReportingUtility

internal class EarlyCrashesConfigProvider(
    private val persistence: EarlyCrashesConfigPersistence,
    private val crashConfigurationProvider: CrashConfigurationProvider
) : IEarlyCrashesConfigProvider {

    override fun isEarlyCrashesAvailable() = persistence.isEarlyCrashCaptureEnabled()

    /**
     * The Immediate Sync is controlled by a flag in the crashes response
     */
    override fun getImmediateSyncEnabled() =
        crashConfigurationProvider.isMetadataImmediateSyncAvailable

    /**
     * Early Crashes feature is enabled only if the Early Crashes capture remote config is enabled,
     * and crash reporting is not manually disabled by the developer
     */
    override fun isEarlyCrashesEnabled() = isEarlyCrashesAvailable() && CrashReportingUtility.isCrashReportingEnabled()

    override fun setEarlyCrashesAvailable(isAvailable: Boolean) {
        persistence.setEarlyCrashCaptureEnabled(isAvailable)
    }

    override fun getMaxCachedReports(): Int {
        // 100 is the default value for the max number of cached crash-reports
        return 100
    }
}
