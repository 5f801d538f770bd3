/*
 * Tags termination calibration diagnostics with the name "termination", reporting them only while
 * the terminations configuration provider says enabled.
 */
package com.instabug.terminations.diagnostics

import com.instabug.commons.diagnostics.event.CalibrationDiagnosticEvent
import com.instabug.terminations.di.ServiceLocator

internal class TerminationIncidentType : CalibrationDiagnosticEvent.IncidentType {
    override val diagnosticsName = "termination"
    override val reportingPredicate = { ServiceLocator.terminationsConfigurationProvider.isEnabled }
}
