/*
 * Receives the APM calls of the public API and of cross-platform layers and forwards each to the
 * manager of its feature, fetched from the service locators at call time. When a locator returns
 * null, the call does nothing. setEnabled stores the flag, then onConfigurationChanged
 * re-evaluates each feature and ends the running APM session when APM is off. startUiTrace checks
 * its name, the UI-trace flag and the front activity before handing on.
 */
package com.instabug.apm

import com.instabug.apm.appflow.di.AppFlowServiceLocator
import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.compose.compose_spans.ComposeSpansServiceLocator
import com.instabug.apm.configuration.cp.APMCPConfigurationProvider
import com.instabug.apm.configuration.cp.FeatureAvailabilityCallback
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.model.TimeCaptureBoundModel
import com.instabug.apm.sanitization.AsyncSanitizer
import com.instabug.apm.screenloading.di.ScreenLoadingServiceLocator
import com.instabug.apm.uitrace.di.UiTracesServiceLocator
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot
import com.instabug.library.tracking.InstabugInternalTrackingDelegate

/** What the APM's public and cross-platform calls reach: each call is handed to its part. */
class APMImplementation(private val logger: Logger) {

    /**
     * A getter, so each read uses the provider the locator holds at that moment.
     */
    private val configurationProvider get() = ServiceLocator.getApmConfigurationProvider()

    fun setEnabled(enabled: Boolean) {
        configurationProvider.setAPMSdkEnabled(enabled)
        logger.logSDKProtected("APM ${if (enabled) "enabled" else "disabled"} by the app")
        // Runs after the flag is stored, so each manager sees the new value.
        onConfigurationChanged()
    }

    /** Starts or stops the parts by the current configuration. */
    fun onConfigurationChanged() {
        AppFlowServiceLocator.manager?.onStateChanged()
        UiTracesServiceLocator.getManager()?.onStateChanged()
        ScreenLoadingServiceLocator.manager?.onStateChanged()
        ComposeSpansServiceLocator.getComposeSpansManager()?.onStateChanged()
        // Fragment-span capture is started or shut down directly from the current flag.
        ServiceLocator.getFragmentSpansHelper().run { if (configurationProvider.isFragmentSpansEnabled) startFragmentsLifecycleCapturing() else onFeatureDisabled() }
        // Reason 2 marks a session ended because APM is disabled.
        if (!configurationProvider.isAPMEnabled) ServiceLocator.getSessionHandler().endSession(SESSION_END_REASON_DISABLED)
    }

    fun startFlow(name: String?, timeCapture: EventTimeMetricCapture = EventTimeMetricCapture()) {
        // A null name becomes an empty string; the time captured at the public call travels with
        // it.
        AppFlowServiceLocator.manager?.startFlow(TimeCaptureBoundModel(name.orEmpty(), timeCapture))
    }

    fun endFlow(name: String?, timeCapture: EventTimeMetricCapture = EventTimeMetricCapture()) {
        AppFlowServiceLocator.manager?.endFlow(TimeCaptureBoundModel(name.orEmpty(), timeCapture))
    }

    fun setFlowAttribute(name: String?, key: String?, value: String?, timeCapture: EventTimeMetricCapture = EventTimeMetricCapture()) {
        // Name, key and value are passed on unchanged, nulls included.
        AppFlowServiceLocator.manager?.setAttribute(TimeCaptureBoundModel(AppFlowAttribute(name, key, value), timeCapture))
    }

    /** Starts the app's own UI trace on the activity in front; the name is trimmed to 150 characters. */
    fun startUiTrace(name: String?) {
        // Trimming comes before the cut: "  Checkout  " becomes "Checkout", a 200-character name
        // keeps its first 150, and null becomes empty.
        val traceName = name?.trim().orEmpty().take(UI_TRACE_NAME_MAX_LENGTH)
        if (traceName.isEmpty()) return logger.logSDKError("UI trace wasn't created. Trace name can't be empty or null.")
        if (!configurationProvider.isUiTraceEnabled) return logger.logSDKError("UI trace \"$traceName\" wasn't created as UI traces are disabled.")
        val activity = InstabugInternalTrackingDelegate.getInstance().currentActivity
            ?: return logger.logSDKError("UI trace \"$traceName\" wasn't created as no activity is in front.")
        // If no custom UI trace handler is available, the checked call ends here with nothing
        // logged.
        ServiceLocator.getCustomUiTraceHandler()?.startUiTrace(traceName, activity)
    }

    fun endUiTrace() {
        // Ends whatever UI trace the handler holds, with no checks of its own.
        ServiceLocator.getCustomUiTraceHandler()?.endUiTrace()
    }

    fun <T : android.app.Activity> endScreenLoading(activityClass: Class<T>?, timeCapture: EventTimeMetricCapture) {
        ScreenLoadingServiceLocator.manager?.endScreenLoading(activityClass, timeCapture)
    }

    /**
     * One form answers synchronously; the callback form below reports availability through
     * FeatureAvailabilityCallback.
     */
    fun isFeatureEnabledCP(feature: String, apiName: String): Boolean =
        APMCPConfigurationProvider.getFeatureAvailability(feature, apiName)

    fun isFeatureEnabledCP(feature: String, apiName: String, callback: FeatureAvailabilityCallback) =
        APMCPConfigurationProvider.getFeatureAvailability(feature, apiName, callback)

    fun reportScreenLoadingCP(startTimeStampMicro: Long, durationMicro: Long, uiTraceId: Long) {
        // The cross-platform layer gives times and durations in microseconds along with its own UI
        // trace id.
        ScreenLoadingServiceLocator.manager?.reportScreenLoadingCP(startTimeStampMicro, durationMicro, uiTraceId)
    }

    fun endScreenLoadingCP(timeStampMicro: Long, uiTraceId: Long) {
        ScreenLoadingServiceLocator.manager?.endScreenLoadingCP(timeStampMicro, uiTraceId)
    }

    fun startUiTraceCP(screenName: String, microTimeStamp: Long, traceId: Long) {
        // the screen being left stores its reported loading with its own trace
        ScreenLoadingServiceLocator.manager?.cacheCurrentScreenLoadingCP()
        // The new screen's name, start time in microseconds and trace id go to the UI trace
        // manager.
        UiTracesServiceLocator.getManager()?.onScreenChanged(screenName, microTimeStamp, traceId)
    }

    fun registerAsyncNetworkLogSanitizer(sanitizer: AsyncSanitizer<NetworkLogSnapshot>) {
        // Replaces any sanitizer registered earlier.
        ServiceLocator.getNetworkInterceptionRepository().asyncSanitizer = sanitizer
    }

    private companion object {
        const val SESSION_END_REASON_DISABLED = 2
        /**
         * Maximum length of a custom UI trace name after trimming.
         */
        const val UI_TRACE_NAME_MAX_LENGTH = 150
    }
}
