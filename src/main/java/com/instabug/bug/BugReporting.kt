package com.instabug.bug

import com.instabug.bug.di.ServiceLocator
import com.instabug.bug.settings.BugSettings
import com.instabug.bug.invocation.InvocationManager
import com.instabug.library.Instabug
import com.instabug.library.OnInvokeCallback
import com.instabug.library.OnSdkDismissCallback
import com.instabug.library.invocation.InstabugInvocationEvent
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

    /** The events that open the reporting flow (shake by default). */
    @JvmStatic
    fun setInvocationEvents(vararg events: InstabugInvocationEvent) {
        Instabug.getApplicationContext()?.let { InvocationManager.getInstance().setInstabugInvocationEvents(it, *events) }
    }

    /** Shows the welcome message now: 0 live, 1 beta (2 disables it, also on its own). */
    @JvmStatic
    fun showWelcomeMessage(state: Int) {
        BugSettings.getInstance().setWelcomeMessageState(state)
        ServiceLocator.getWelcomeMessageHelper().showWelcomeMessage(state)
    }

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
