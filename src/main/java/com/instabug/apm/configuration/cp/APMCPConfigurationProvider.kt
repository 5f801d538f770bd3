/*
 * Looks up whether an APM feature is available, given a feature name and an API name. Both
 * getFeatureAvailability overloads call checkAvailability. The callback overload runs it on the IO
 * executor and calls back on that thread, while the other runs on the caller's thread.
 */
package com.instabug.apm.configuration.cp

import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.networking.ApmNetworkInterceptorHelper
import com.instabug.apm.screenloading.di.ScreenLoadingServiceLocator

/**
 * APMCPConfigurationProvider
 * Queries the availability of APM features by name
 */
object APMCPConfigurationProvider {
    fun getFeatureAvailability(@APMFeature feature: String, apiName: String, callback: FeatureAvailabilityCallback) {
        ServiceLocator.getIOExecutor().execute {
            val isAvailable = checkAvailability(feature, apiName)
            callback.invoke(isAvailable)
        }
    }

    fun getFeatureAvailability(@APMFeature feature: String, apiName: String): Boolean {
        return checkAvailability(feature, apiName)
    }

    /**
     * Names outside the four APMFeature constants reach else and return false; apiName is used
     * only for screen loading.
     */
    private fun checkAvailability(@APMFeature feature: String, apiName: String) = when (feature) {
        APMFeature.SCREEN_LOADING -> {
            ScreenLoadingServiceLocator.screenLoadingFeatureAvailabilityChecker.isAvailable(apiName)
        }

        APMFeature.NETWORK_INTERCEPTION_ENABLED -> {
            ServiceLocator.getApmConfigurationProvider().isNetworkEnabled()
        }

        APMFeature.CP_NATIVE_INTERCEPTION_ENABLED -> {
            // A missing interception configuration provider yields true.
            ServiceLocator.getNetworkInterceptionConfigurationProvider()?.isCPNativeInterceptionEnabled() ?: true
        }

        APMFeature.APM_NETWORK_PLUGIN_INSTALLED -> {
            ApmNetworkInterceptorHelper.isPluginFlagEnabled()
        }

        else -> false
    }

}
