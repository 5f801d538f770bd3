/*
 * Only wake and SDK core events do anything in this plugin lifecycle delegate. On wake, on Android
 * R and later, it extracts OS exit infos using a persisted baseline. It then moves the baseline
 * forward and reports each exit's internal reason as a calibration diagnostic event. On a
 * features-fetched event, it passes the raw response to the configurations handler from
 * DiagnosticsLocator. Other events and lifecycle calls do nothing.
 */
package com.instabug.commons.diagnostics

import android.content.Context
import com.instabug.commons.DefaultOSExitInfoExtractor
import com.instabug.commons.PluginDelegate
import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.diagnostics.di.DiagnosticsLocator
import com.instabug.commons.diagnostics.event.CalibrationDiagnosticEvent
import com.instabug.commons.diagnostics.reporter.DiagnosticsReporter
import com.instabug.commons.preferences.crashPref
import com.instabug.commons.utils.isAtLeastRunningR
import com.instabug.library.Instabug
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent

class DiagnosticsPluginDelegate : PluginDelegate {

    private fun getConfigHandler(): ConfigurationsHandler {
        return DiagnosticsLocator.getConfigHandler()
    }

    // The time of the last exit info reported, so that each wake reports only newer ones.
    private var exitInfoBaseline: Long by crashPref(DiagnosticsConstants.Preferences.exitInfoBaselineSpecs)

    override fun init(context: Context) = Unit

    override fun start(context: Context) = Unit

    override fun wake() {
        // If no application context is available, nothing is extracted or reported.
        Instabug.getApplicationContext()?.let { ctx ->
            reportOSExitDiagnostics(ctx)
        }
    }

    private fun reportOSExitDiagnostics(ctx: Context) {
        if (!isAtLeastRunningR()) return
        val extractionResult = DefaultOSExitInfoExtractor()
            .extract(ctx, exitInfoBaseline)
        // The new baseline is stored before any event is reported, so it is kept even if reporting
        // fails.
        exitInfoBaseline = extractionResult.currentBaseline

        val reporter: DiagnosticsReporter = DiagnosticsLocator.getReporter()
        // Each extracted exit info becomes one event, reported in extraction order.
        extractionResult
            .infoList
            .asSequence()
            .map { it.internalReason }
            .map(::CalibrationDiagnosticEvent)
            .forEach { event -> reporter.report(event) }
    }

    override fun handleSDKCoreEvent(sdkCoreEvent: IBGSdkCoreEvent) {
        when (sdkCoreEvent) {
            is IBGSdkCoreEvent.FeaturesFetched ->
                getConfigHandler()
                    .handleConfiguration(sdkCoreEvent.response)

            else -> Unit // no op
        }
    }

    override fun sleep() = Unit

    override fun stop() = Unit
}
