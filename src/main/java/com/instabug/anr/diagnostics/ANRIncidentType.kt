/*
 * Marks ANR incidents for calibration diagnostics under the name "anr", counting them only while
 * ANR reporting is enabled.
 */
package com.instabug.anr.diagnostics

import com.instabug.anr.di.AnrServiceLocator
import com.instabug.commons.diagnostics.event.CalibrationDiagnosticEvent

class ANRIncidentType : CalibrationDiagnosticEvent.IncidentType {
    override val diagnosticsName: String = "anr"
    /**
     * The flag is read on each call rather than once, so later configuration changes take effect.
     */
    override val reportingPredicate: () -> Boolean = { AnrServiceLocator.anrConfigurationProvider.isAnrEnabled }
}
