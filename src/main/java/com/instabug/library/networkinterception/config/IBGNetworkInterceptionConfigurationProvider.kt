/*
 * Declares the network-interception settings that the feature parser writes and other code reads.
 * They include backend-supplied values, SDK-side switches, and read-only flags that combine the
 * two. The parser calls reset when a response has no network configuration, and resetAutoMasking
 * when the masking section is missing.
 */
package com.instabug.library.networkinterception.config

interface IBGNetworkInterceptionConfigurationProvider {
    /**
     * The read-only properties are derived by implementations from the settable values and the
     * availability setters below.
     */
    val shouldCaptureNetworkBodyLogs: Boolean
    val isAutoMaskingAvailable: Boolean
    val isW3CNetworkExternalTraceIdEnabled: Boolean
    val isAttachingCapturedW3CExternalTraceIdEnabled: Boolean
    val isAttachingGeneratedW3CExternalTraceIdEnabled: Boolean
    val isAutoMaskingEnabled: Boolean
    var isAutoMaskingSDKEnabled: Boolean
    var autoMaskingBEHeaderKeys: Set<String>
    var autoMaskingBEQueryKeys: Set<String>
    var isNetworkLogBodyEnabledByBE: Boolean
    var isNetworkLogBodyEnabledBySDK: Boolean
    fun isAttachingGeneratedW3CExternalTraceIdFeatureAvailable(): Boolean
    fun isAttachingCapturedW3CExternalTraceIdFeatureAvailable(): Boolean
    fun reset()
    fun resetAutoMasking()
    fun setAutoMaskingFeatureAvailabilityPercentage(percentage: Double)
    fun setW3CNetworkExternalTraceIdFeatureAvailabilityPercentage(percentage: Double)
    fun setAttachingGeneratedW3CExternalTraceIdFeatureAvailable(isAvailable: Boolean)
    fun setAttachingCapturedW3CExternalTraceIdFeatureAvailable(isAvailable: Boolean)
}
