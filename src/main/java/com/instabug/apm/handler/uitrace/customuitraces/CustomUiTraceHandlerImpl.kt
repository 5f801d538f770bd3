/*
 * Holds at most one custom trace model and the power callback registered for it. startUiTrace
 * fills the model from the activity and device state, registers the callback with the battery and
 * power-save broadcasts, and starts hang tracking. endUiTrace undoes these steps, completes the
 * model and passes it to the UI-traces executor. Both methods are synchronized on the instance,
 * and startUiTrace calls endUiTrace first, so a running trace is handed on before the next one
 * begins. onActivityStopped ends the trace only when it is told the app is in the background.
 */
package com.instabug.apm.handler.uitrace.customuitraces

import android.app.Activity
import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.uitrace.UiTracePowerManagementCallback
import com.instabug.apm.uitrace.activitycallbacks.APMUiTraceActivityCallbacks
import com.instabug.apm.uitrace.di.UiTracesServiceLocator
import com.instabug.apm.uitrace.uihangs.FrameDropsCalculator
import com.instabug.apm.uitrace.uihangs.UiHangHandlerImpl
import com.instabug.apm.uitrace.util.getScreenName
import com.instabug.apm.util.ClassModuleHelper
import com.instabug.apm.util.device.APMDeviceStateProvider
import com.instabug.apm.util.powermanagement.BatteryLevelChangeBroadcast
import com.instabug.apm.util.powermanagement.PowerSaveModeBroadcast
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.lifecycle.uiTraceIds

/**
 * Runs one custom UI trace at a time: battery, power-save and frame drops are followed while it
 * runs, and it is stored when the app ends it, starts another or goes to the background.
 */
internal class CustomUiTraceHandlerImpl(
    private val batteryBroadcast: BatteryLevelChangeBroadcast,
    private val powerSaveModeBroadcast: PowerSaveModeBroadcast,
    private val deviceStateProvider: APMDeviceStateProvider,
    private val configurationProvider: APMConfigurationProvider,
    private val logger: Logger,
    frameDropsCalculator: FrameDropsCalculator
) : CustomUiTraceHandler, APMUiTraceActivityCallbacks {

    /**
     * Created on first use and reused for later traces; its hang model is cleared after each trace
     * so the next one starts empty.
     */
    private val hangsHandler by lazy {
        UiHangHandlerImpl(configurationProvider, UiTracesServiceLocator.getApmChoreographer(), frameDropsCalculator)
    }
    private var trace: UiTraceCacheModel? = null
    private var powerCallback: UiTracePowerManagementCallback? = null

    @Synchronized
    override fun startUiTrace(name: String, activity: Activity) {
        endUiTrace()
        val capture = EventTimeMetricCapture()
        val model = UiTraceCacheModel().apply {
            // Drawn from the same counter as the automatic UI traces' ids.
            id = uiTraceIds.incrementAndGet()
            this.name = name
            isUserDefined = true
            // Null when no APM session runs; the trace is still recorded.
            sessionId = ServiceLocator.getSessionHandler().currentSession?.id
            startTimestamp = capture.timeStampMicro
            startTimeInMicros = capture.microTime
            batteryLevel = deviceStateProvider.getBatteryLevel(activity)
            powerSaveMode = deviceStateProvider.isPowerSaveModeEnabled(activity)
            orientation = deviceStateProvider.getScreenOrientation(activity)
            screenTitle = activity.title?.toString()
            containerName = activity.getScreenName()
            moduleName = ClassModuleHelper.getModuleName(activity.javaClass)
            refreshRate = deviceStateProvider.getRefreshRate(activity)
        }
        powerCallback = UiTracePowerManagementCallback(model).also {
            batteryBroadcast.register(it)
            powerSaveModeBroadcast.register(it)
        }
        hangsHandler.start()
        trace = model
        logger.logSDKDebug("Custom UI Trace \"$name\" has started.")
    }

    @Synchronized
    override fun endUiTrace() {
        val model = trace ?: return
        // Cleared before the teardown, so any later call finds no trace and returns at once.
        trace = null
        powerCallback?.let {
            batteryBroadcast.unregister(it)
            powerSaveModeBroadcast.unregister(it)
        }
        powerCallback = null
        hangsHandler.stop()
        // Example: started at a microTime of 5,000,000 and ended at 8,250,000 gives 3,250,000 µs,
        // which the log line below shows as 3 seconds by integer division.
        model.duration = EventTimeMetricCapture().microTime - model.startTimeInMicros
        model.uiHangsModel = hangsHandler.uiHangModel
        // The hang model is read into the trace before being cleared for the next one.
        hangsHandler.clearUiHangModel()
        // Storing runs on the UI-traces executor, off the caller's thread; when the handler is
        // null, the trace is not stored.
        UiTracesServiceLocator.getUiTracesExecutor().execute { UiTracesServiceLocator.getHandler()?.end(model) }
        logger.logSDKDebug("Custom UI Trace \"${model.name}\" has ended.\nTotal duration: ${model.duration / 1_000_000} seconds")
    }

    override fun onActivityStopped(activity: Activity, isAppInBackground: Boolean) {
        // A stop that leaves other activities started keeps the trace running.
        if (isAppInBackground) endUiTrace()
    }
}
