/*
 * Copies proactive reporting settings from a backend JSON object into the provider from the
 * service locator. A null object changes nothing. A missing key writes that key's default, so an
 * absent gap_between_modals_seconds stores 86400.
 */
package com.instabug.bug.proactivereporting.configs

import com.instabug.bug.di.ServiceLocator
import org.json.JSONObject

internal object ProactiveReportingConfigHandlerImpl : ProactiveReportingConfigHandler {
    /**
     * Resolved through the service locator on every access rather than held in a field.
     */
    private val configurationsProvider: ProactiveReportingConfigProvider
        get() = ServiceLocator.getProactiveReportingConfigProvider()

    override fun handle(json: JSONObject?) {
        json?.let {
            configurationsProvider.proactiveReportingBEAvailability =
                json.optBoolean(ENABLED_KEY.first, ENABLED_KEY.second)
            configurationsProvider.shouldDropLogs =
                json.optBoolean(DROP_LOGS_KEY.first, DROP_LOGS_KEY.second)
            configurationsProvider.modalsGapBEValue =
                json.optLong(MODALS_GAP_KEY.first, MODALS_GAP_KEY.second)
            configurationsProvider.detectionGapBEValue =
                json.optLong(DETECTION_GAP_KEY.first, DETECTION_GAP_KEY.second)
        }
    }
}
