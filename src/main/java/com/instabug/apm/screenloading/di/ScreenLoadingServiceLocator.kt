/*
 * Wires the screen-loading manager from the APM service locator and the UI traces locator. One
 * executor, logger and configuration provider are shared by the manager and the handlers it
 * builds. Handlers, the context and the end-loading validator are passed as lambdas, so they are
 * created when the manager invokes them rather than here.
 */
package com.instabug.apm.screenloading.di

import android.os.Handler
import android.os.Looper
import com.instabug.apm.configuration.FeatureAvailabilityChecker
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.screenloading.handler.CPScreenLoadingHandlerImpl
import com.instabug.apm.screenloading.handler.NativeScreenLoadingHandlerFactory
import com.instabug.apm.screenloading.manager.ScreenLoadingManager
import com.instabug.apm.screenloading.manager.ScreenLoadingManagerImpl
import com.instabug.apm.screenloading.repo.NativeScreenLoadingRepoFactory
import com.instabug.apm.screenloading.validator.EndScreenLoadingConfigurationValidator
import com.instabug.apm.screenloading.validator.NativeScreenLoadingStagesValidator
import com.instabug.apm.uitrace.di.UiTracesServiceLocator
import com.instabug.library.settings.SettingsManager

/** Builds the screen-loading manager once; its work runs on the UI traces' executor. */
internal object ScreenLoadingServiceLocator {

    /**
     * by lazy builds the manager on the first read of the property and returns the same instance
     * afterwards; the synchronized getter also serializes concurrent first reads.
     */
    @get:Synchronized
    val manager: ScreenLoadingManager? by lazy {
        val executor = UiTracesServiceLocator.getUiTracesExecutor()
        val logger = ServiceLocator.getApmLogger()
        val configurationProvider = ServiceLocator.getApmConfigurationProvider()
        ScreenLoadingManagerImpl(
            configurationProvider,
            executor,
            SettingsManager.getInstance(),
            { NativeScreenLoadingHandlerFactory(executor, { Handler(Looper.getMainLooper()) }, configurationProvider, logger) },
            { CPScreenLoadingHandlerImpl(executor, ServiceLocator.getUiLoadingMetricCacheHandler(), logger) },
            UiTracesServiceLocator.getCompositeApmUiTraceActivityCallbacks(),
            NativeScreenLoadingRepoFactory(),
            ServiceLocator.getUiLoadingMetricCacheHandler(),
            logger,
            { ServiceLocator.getContext() },
            { EndScreenLoadingConfigurationValidator(configurationProvider, logger) }
        )
    }

    /**
     * Returns a new validator on every call.
     */
    fun getNativeScreenLoadingStagesValidator() = NativeScreenLoadingStagesValidator()

    /**
     * Ignores apiName: every API is available exactly when automatic UI loading metrics are fully
     * enabled, and the configuration is read again on each call.
     */
    val screenLoadingFeatureAvailabilityChecker = object : FeatureAvailabilityChecker {
        override fun isAvailable(apiName: String) =
            ServiceLocator.getApmConfigurationProvider().isAutoUiLoadingMetricsFullyEnabled
    }
}
