/*
 * Holds proactive reporting settings from two sources, backend-stored values and values set
 * through the API. It exposes the effective gaps and enabled state derived from both.
 */
package com.instabug.bug.proactivereporting.configs

internal interface ProactiveReportingConfigProvider {
    var proactiveReportingBEAvailability: Boolean
    var shouldDropLogs: Boolean
    var modalsGapBEValue: Long
    var detectionGapBEValue: Long
    var lastModalTime: Long
    val detectionGap: Long
    val modalsGap: Long
    fun isEnabled(): Boolean

    fun setDetectionGapApiValue(detectionGap: Long)

    fun setModalsGapApiValue(modalsGapSeconds: Long)

    fun setProactiveReportingApiAvailability(featureAvailability: Boolean)
}
