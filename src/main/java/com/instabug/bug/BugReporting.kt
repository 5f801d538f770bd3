package com.instabug.bug

import com.instabug.bug.di.ServiceLocator
import com.instabug.bug.settings.BugSettings
import com.instabug.library.OnInvokeCallback
import com.instabug.library.OnSdkDismissCallback
import com.instabug.library.invocation.util.InstabugFloatingButtonEdge

/** What an app sets for bug reporting. */
object BugReporting {

    /** Called when the reporter opens the reporting flow. */
    @JvmStatic
    @Volatile
    var onInvokeCallback: OnInvokeCallback? = null

    /** The screen edge the floating button sits on. */
    @JvmStatic
    @Volatile
    var floatingButtonEdge: InstabugFloatingButtonEdge = InstabugFloatingButtonEdge.RIGHT

    @JvmStatic
    fun setOnDismissCallback(callback: OnSdkDismissCallback?) = BugSettings.getInstance().setOnSdkDismissCallback(callback)

    /**
     * Adds a consent the reporter is asked for; [actionType] "drop_auto_captured_media" or "drop_logs"
     * drops that data from the report unless the reporter consents.
     */
    @JvmStatic
    fun addUserConsent(key: String?, description: String?, mandatory: Boolean, checked: Boolean, actionType: String?) =
        ServiceLocator.getUserConsentsManager().addUserConsent(key, description, mandatory, checked, actionType)

    @JvmStatic
    fun setProactiveReportingConfigurations(configs: ProactiveReportingConfigs) =
        with(ServiceLocator.getProactiveReportingConfigProvider()) {
            setProactiveReportingApiAvailability(configs.isEnabled)
            setModalsGapApiValue(configs.modalsGap)
            setDetectionGapApiValue(configs.detectionGap)
        }
}
