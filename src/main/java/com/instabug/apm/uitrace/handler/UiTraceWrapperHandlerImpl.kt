/*
 * Manages the resources a UiTraceWrapper holds for one UI trace and fills in its cache model when
 * the trace starts and ends. start registers the wrapper's power-management callback with the
 * battery broadcast, and with the power-save broadcast on Lollipop or later. It then starts the UI
 * hang handler and copies the init params and current session id into cacheModel. end finishes the
 * model, with a duration based on the startTimeInMicros that start stored, notifies the web view
 * listener and then calls clean. clean reverses each registration, so it also works alone for a
 * trace that is dropped without ending.
 */
package com.instabug.apm.uitrace.handler

import android.os.Build
import com.instabug.apm.di.Provider
import com.instabug.apm.handler.session.SessionHandler
import com.instabug.apm.uitrace.UiTraceWrapper
import com.instabug.apm.uitrace.model.UiTraceEndParams
import com.instabug.apm.uitrace.model.UiTraceInitParams
import com.instabug.apm.uitrace.uihangs.UiHangHandler
import com.instabug.apm.util.powermanagement.BatteryLevelChangeBroadcast
import com.instabug.apm.util.powermanagement.PowerManagementCallback
import com.instabug.apm.util.powermanagement.PowerSaveModeBroadcast
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceEventListener
import com.instabug.apm.webview.webview_trace.manager.WebViewTraceManager
import com.instabug.library.BuildFieldsProvider

internal class UiTraceWrapperHandlerImpl(
    private val batteryLevelChangeBroadcastProvider: Provider<BatteryLevelChangeBroadcast?>,
    private val powerSaveModeBroadcastProvider: Provider<PowerSaveModeBroadcast?>,
    private val webViewTraceManagerProvider: Provider<WebViewTraceManager?>,
    private val sessionHandler: SessionHandler,
) : UiTraceWrapperHandler {

    override fun start(wrapper: UiTraceWrapper, initModel: UiTraceInitParams) {
        registerBroadcastReceivers(wrapper.powerManagementCallback)
        wrapper.uiHangsHandler.start()

        wrapper.cacheModel.apply {
            name = initModel.name
            screenTitle = initModel.screenTitle
            // This stays null when no session is current.
            sessionId = sessionHandler.currentSession?.id
            batteryLevel = initModel.batteryLevel
            powerSaveMode = initModel.isPowerSaveModeEnabled
            orientation = initModel.screenOrientation
            startTimestamp = initModel.timeStampMicros
            startTimeInMicros = initModel.startTimeMicro
            isUserDefined = initModel.isUserDefined
        }
    }

    override fun end(wrapper: UiTraceWrapper, params: UiTraceEndParams) {
        // This must run before clean, because it reads uiHangsHandler.uiHangModel, and clean's
        // stopUiHangs clears that model.
        updateCacheModel(wrapper, params)
        wrapper.webViewTraceListener?.onUiTraceEnded()
        clean(wrapper)

    }

    override fun clean(wrapper: UiTraceWrapper) {
        unregisterBroadcastReceivers(wrapper.powerManagementCallback)
        stopUiHangs(wrapper.uiHangsHandler)
        removeWebViewTraceEventListener(wrapper.webViewTraceListener)
    }

    private fun removeWebViewTraceEventListener(listener: WebViewTraceEventListener?) {
        // The manager provider is only queried when a listener exists, and a null manager skips
        // the unregister.
        listener?.let { webViewTraceManagerProvider()?.unregisterWebViewEventListener(it) }
    }

    private fun updateCacheModel(wrapper: UiTraceWrapper, params: UiTraceEndParams) {
        wrapper.cacheModel.apply {
            refreshRate = params.refreshRate

            val end: Long = params.elapsedTimeMicro
            // Example: startTimeInMicros 1_000_000 and elapsedTimeMicro 1_250_000 give a duration
            // of 250_000 microseconds.
            duration = end - startTimeInMicros
            // A null name compares as "". For name "Checkout" and activity "MainActivity",
            // containerName becomes "MainActivity". When the two are equal, containerName is left
            // as it was.
            if (name.orEmpty() != params.activityClassName) {
                containerName = params.activityClassName
            }
            moduleName = params.moduleName
            uiHangsModel = wrapper.uiHangsHandler.uiHangModel
        }
    }

    private fun registerBroadcastReceivers(powerManagementCallback: PowerManagementCallback) {
        batteryLevelChangeBroadcastProvider()?.register(powerManagementCallback)
        // The same version check guards unregistering, so the power-save receiver is only
        // unregistered on builds where it was registered.
        if (canCapturePowerSaving) {
            powerSaveModeBroadcastProvider()?.register(powerManagementCallback)
        }
    }

    private val canCapturePowerSaving: Boolean
        private get() = BuildFieldsProvider.provideBuildVersion() >= Build.VERSION_CODES.LOLLIPOP

    private fun unregisterBroadcastReceivers(powerManagementCallback: PowerManagementCallback) {
        batteryLevelChangeBroadcastProvider()?.unregister(powerManagementCallback)
        if (canCapturePowerSaving) {
            powerSaveModeBroadcastProvider()?.unregister(powerManagementCallback)
        }
    }

    private fun stopUiHangs(uiHangHandler: UiHangHandler) {
        uiHangHandler.stop()
        // Clearing after stop drops the hang data gathered for this trace, so the handler holds
        // none afterwards.
        uiHangHandler.clearUiHangModel()
    }

}
