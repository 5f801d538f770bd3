package com.instabug.crash.configurations

import com.instabug.commons.preferences.IgnoredNonFatalListReadWriteStrategy
import com.instabug.commons.preferences.crashPref
import com.instabug.commons.preferences.crashWeakPref
import com.instabug.crash.models.IgnoredNonFatal
import com.instabug.library.Instabug
import com.instabug.library.core.InstabugCore

/** Crash reporting's configurations: from the fetched config (`crashes` section) and the app. */
interface CrashConfigurationProvider {
    var isCrashReportingAvailable: Boolean
    /** Available from the backend, the feature on, and the SDK enabled. */
    val isCrashReportingEnabled: Boolean
    var isCrashMetaDataCallbackEnabled: Boolean
    var isMetadataImmediateSyncAvailable: Boolean
    var ignoreNonFatalList: List<IgnoredNonFatal>?
    val isIgnoreNonFatalAvailable: Boolean
}

class CrashConfigurationProviderImpl : CrashConfigurationProvider {
    override var isCrashReportingAvailable by crashPref("crash_reporting_availability" to true)
    override val isCrashReportingEnabled: Boolean
        get() = isCrashReportingAvailable && InstabugCore.isFeatureAvailable("CRASH_REPORTING") &&
            // Before the SDK is built (early crashes), the state it had when it last ran decides.
            if (Instabug.isBuilt()) Instabug.isEnabled() else Instabug.getApplicationContext()?.let(InstabugCore::isLastSDKStateEnabled) == true
    override var isCrashMetaDataCallbackEnabled by crashPref("crash_metadata_callback_availability" to true)
    override var isMetadataImmediateSyncAvailable by crashPref("crash_metadata_immediate_sync_availability" to true)
    override var ignoreNonFatalList: List<IgnoredNonFatal>? by crashWeakPref("ignored_non_fatals", IgnoredNonFatalListReadWriteStrategy())
    override val isIgnoreNonFatalAvailable: Boolean get() = !ignoreNonFatalList.isNullOrEmpty()
}
