/*
 * Switches UI trace handlers on and off to match configuration and platform. Each handler is added
 * to or removed from the composite activity callbacks and starts or stops observing APM sessions.
 * Native Android apps get the native automatic handler and the custom-trace handler. Other
 * platforms get the cross-platform handler, which also receives the screen changes forwarded here.
 * Asynchronous entry points run on the executor and report failures through reportAndLogError
 * instead of throwing. The two nullable fields record which automatic handler is registered, and
 * null means none is.
 */
package com.instabug.apm.uitrace.manager

import android.content.Context

import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.di.Provider
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.uitrace.activitycallbacks.APMUiTraceActivityCallbacks
import com.instabug.apm.uitrace.activitycallbacks.CompositeApmUiTraceActivityCallbacks
import com.instabug.apm.uitrace.handler.CPAutomaticUiTracesHandlerImpl
import com.instabug.apm.uitrace.repo.UiTracesRepo
import com.instabug.apm.uitrace.util.getUiTraceEndParams
import com.instabug.apm.util.device.APMDeviceStateProvider
import com.instabug.apm.util.reportAndLogError
import com.instabug.library.settings.SettingsManager
import com.instabug.library.tracking.InstabugInternalTrackingDelegate

import java.util.concurrent.Executor

internal class UiTracesManagerImpl(
    private val compositeApmUiTraceActivityCallbacks: CompositeApmUiTraceActivityCallbacks,
    private val nativeAutomaticUiTraceHandlerProvider: Provider<APMUiTraceActivityCallbacks?>,
    private val cpAutomaticUiTraceHandlerProvider: Provider<CPAutomaticUiTracesHandlerImpl?>,
    private val customUiTracesHandlerActivityCallbacksProvider: Provider<APMUiTraceActivityCallbacks?>,
    private val configurationProvider: APMConfigurationProvider,
    private val executor: Executor,
    private val repo: UiTracesRepo,
    private val internalTrackingDelegate: InstabugInternalTrackingDelegate,
    private val deviceStateProvider: APMDeviceStateProvider,
    private val settingsManager: SettingsManager,
    private val logger: Logger,
    private val contextProvider: Provider<Context?>,
) : UiTracesManager {


    private var nativeAutomaticUiTraceHandler: APMUiTraceActivityCallbacks? = null

    /**
     * This is only set for non-native platforms. While it is null, onScreenChanged and
     * onScreenChangedSync do nothing.
     */
    private var cpAutomaticUiTraceHandler: CPAutomaticUiTracesHandlerImpl? = null


    override fun start() {
        executor.execute {
            startSynchronous()
        }
    }

    override fun startSynchronous() {
        runCatching {
            if (canCaptureCustomUiTraces) {
                // Custom traces need a native app with UI traces enabled, and a null provider
                // result skips them.
                customUiTracesHandlerActivityCallbacksProvider()?.let(::start)
            }
            if (configurationProvider.isUiTraceEnabled()) {
                startAutomaticUiTraces()
            }
        }.onFailure {
            logger.reportAndLogError("Error while initializing Ui traces feature", it)
        }
    }

    override fun endAll() {
        // The end time is read on the calling thread before the hop to the executor, so queueing
        // delay does not lengthen the ended traces.
        val endTimeInMicros = endTimeInMicros
        executor.execute {
            runCatching {
                // Traces are ended only when a current activity exists, since the end params are
                // built from it.
                internalTrackingDelegate.currentActivity?.let { currentActivity ->
                    repo.endAll(currentActivity.getUiTraceEndParams(deviceStateProvider, endTimeInMicros))
                }
            }.onFailure {
                logger.reportAndLogError("An error occurred while ending all UiTraces", it)

            }
        }
    }

    override fun onStateChanged() {
        executor.execute {
            runCatching {
                onAutomaticUiTracesStateChanged()
                onCustomUiTraceStateChanged()
            }.onFailure {
                logger.reportAndLogError("Error while handling UiTrace feature state changed", it)
            }
        }
    }

    override fun onScreenChanged(screenName: String, timeStampMicro: Long, uiTraceId: Long) {
        cpAutomaticUiTraceHandler?.onScreenChanged(screenName, timeStampMicro, uiTraceId)
    }

    override fun onScreenChangedSync(screenName: String, timeStampMicro: Long, uiTraceId: Long) {
        cpAutomaticUiTraceHandler?.onScreenChangedSync(screenName, timeStampMicro, uiTraceId)

    }

    private val endTimeInMicros: Long
        get() {
            val endTimeHolder = EventTimeMetricCapture()
            // Native apps take microTime from the capture, and other platforms take
            // timeStampMicro.
            return if (isNativeApp()) endTimeHolder.microTime else endTimeHolder.timeStampMicro
        }

    /** @return true if current platform is Native Android.
     */
    private fun isNativeApp(): Boolean {
        return settingsManager.getEarlyCurrentPlatform(contextProvider()) == SettingsManager.PLATFORM_ANDROID
    }

    private fun onAutomaticUiTracesStateChanged() {
        if (configurationProvider.isUiTraceEnabled()) {
            startAutomaticUiTraces()
            // Enabling UI traces with auto UI hangs turned off discards any stored hang data.
            clearUiHangsIfNotEnabled()
        } else {
            // Disabling UI traces unregisters both automatic handlers and clears the repo.
            stopAutomaticUiTraces()
        }
    }

    private fun clearUiHangsIfNotEnabled() {
        if (!configurationProvider.isAutoUiHangsEnabled()) {
            repo.clearUiHangs()
        }

    }

    /**
     * This returns the handler that was started or stopped, or null when the provider gives none.
     * The caller ignores the result.
     */
    private fun onCustomUiTraceStateChanged(): APMUiTraceActivityCallbacks? {
        val customUiTracesHandlerActivityCallbacks = customUiTracesHandlerActivityCallbacksProvider()
        return customUiTracesHandlerActivityCallbacks?.let { activityCallback ->
            if (canCaptureCustomUiTraces) start(activityCallback)
            else stop(activityCallback)
        }
    }

    private val canCaptureCustomUiTraces: Boolean
        get() = isNativeApp() && configurationProvider.isUiTraceEnabled()

    private fun startAutomaticUiTraces() {
        if (isNativeApp()) registerNativeAutomaticUiTraceHandler()
        else registerCPAutomaticUiTraceHandler()
    }

    private fun registerCPAutomaticUiTraceHandler() {
        // The null check prevents registering the handler twice. If the provider returns null, the
        // field stays null and the next state change tries again.
        if (cpAutomaticUiTraceHandler == null) {
            cpAutomaticUiTraceHandler = cpAutomaticUiTraceHandlerProvider()?.also(::start)
        }
    }

    private fun registerNativeAutomaticUiTraceHandler() {
        if (nativeAutomaticUiTraceHandler == null) {
            // Both run(::start) and also(::start) store the handler itself, because start returns
            // its argument.
            nativeAutomaticUiTraceHandler = nativeAutomaticUiTraceHandlerProvider()?.run(::start)
        }
    }

    private fun stopAutomaticUiTraces() {
        unregisterNativeAutomaticUiTraceHandler()
        unregisterCPAutomaticUiTraceHandler()
        repo.clearAll()
    }

    private fun unregisterCPAutomaticUiTraceHandler() {
        cpAutomaticUiTraceHandler?.let(::stop)
        // Resetting to null lets a later state change register a handler again.
        cpAutomaticUiTraceHandler = null
    }

    private fun unregisterNativeAutomaticUiTraceHandler() {
        nativeAutomaticUiTraceHandler?.let(::stop)
        nativeAutomaticUiTraceHandler = null
    }

    private fun start(uiTraceHandler: APMUiTraceActivityCallbacks): APMUiTraceActivityCallbacks {
        uiTraceHandler.observeAPMSessions()
        // Session observation begins before the handler joins the composite, and stop undoes these
        // steps in the same order.
        compositeApmUiTraceActivityCallbacks.add(uiTraceHandler)
        return uiTraceHandler
    }

    private fun stop(uiTraceHandler: APMUiTraceActivityCallbacks): APMUiTraceActivityCallbacks {
        uiTraceHandler.stopObservingAPMSessions()
        compositeApmUiTraceActivityCallbacks.remove(uiTraceHandler)
        return uiTraceHandler
    }

}
