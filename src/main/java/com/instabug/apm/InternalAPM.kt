/*
 * Exposes static entry points, callable from Java through @JvmStatic, that forward each call
 * unchanged to one APMImplementation obtained on first use. Timestamps and durations stay in
 * microseconds as given, and trace ids come from the caller. Only sanitizer registration adds a
 * check of its own before forwarding.
 */
package com.instabug.apm

import com.instabug.apm.configuration.cp.FeatureAvailabilityCallback
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.logger.APMLogger
import com.instabug.apm.sanitization.AsyncSanitizer
import com.instabug.apm.util.isCurrentPlatformCP
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot

object InternalAPM {

    /**
     * Resolved from the ServiceLocator on first access only, so later calls reuse that same
     * instance.
     */
    private val apmImplementation: APMImplementation by lazy {
        ServiceLocator.getApmImplementation()
    }

    @JvmStatic
    fun _isFeatureEnabledCP(
        feature: String,
        apiName: String
    ): Boolean = apmImplementation.isFeatureEnabledCP(feature, apiName)

    @JvmStatic
    fun _isFeatureEnabledCP(
        feature: String,
        apiName: String,
        callback: FeatureAvailabilityCallback
    ) = apmImplementation.isFeatureEnabledCP(feature, apiName, callback)

    @JvmStatic
    fun _reportScreenLoadingCP(
        startTimeStampMicro: Long,
        durationMicro: Long,
        uiTraceId: Long
    ) {
        apmImplementation.reportScreenLoadingCP(startTimeStampMicro, durationMicro, uiTraceId)
    }

    @JvmStatic
    fun _endScreenLoadingCP(
        timeStampMicro: Long,
        uiTraceId: Long
    ) {
        apmImplementation.endScreenLoadingCP(timeStampMicro, uiTraceId)
    }

    @JvmStatic
    fun _startUiTraceCP(
        screenName: String,
        microTimeStamp: Long,
        traceId: Long
    ) {
        apmImplementation.startUiTraceCP(screenName, microTimeStamp, traceId)
    }

    @JvmStatic
    fun _registerNetworkLogSanitizer(sanitizer: AsyncSanitizer<NetworkLogSnapshot>) {
        // Registration goes ahead only when isCurrentPlatformCP() holds; otherwise a warning is
        // logged and the sanitizer is dropped.
        if (isCurrentPlatformCP()) {
            apmImplementation.registerAsyncNetworkLogSanitizer(sanitizer)
        } else {
            APMLogger.logSDKWarning("sanitizer was not registered as it's not allowed to be registered from native app")
        }
    }
}
