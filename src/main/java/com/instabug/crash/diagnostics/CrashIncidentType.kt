/*
 * Identifies crash incidents to calibration diagnostics as "crash".
 */
package com.instabug.crash.diagnostics

import com.instabug.commons.diagnostics.event.CalibrationDiagnosticEvent
import com.instabug.crash.di.CrashesServiceLocator

class CrashIncidentType : CalibrationDiagnosticEvent.IncidentType {
    override val diagnosticsName: String = "crash"
    /**
     * Evaluated on each call, so it follows the current crash reporting setting.
     */
    override val reportingPredicate: () -> Boolean = {
        CrashesServiceLocator.crashConfigurationProvider.isCrashReportingEnabled
    }
}
