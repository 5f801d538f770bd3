/*
 * Supplies the diagnostics settings. Availability is a flag stored through a crash preference.
 * Diagnostics count as enabled only when the SDK, crash reporting and that flag are all on.
 */
package com.instabug.commons.diagnostics.configurations

import com.instabug.commons.diagnostics.DiagnosticsConstants
import com.instabug.commons.preferences.crashPref
import com.instabug.crash.utils.CrashReportingUtility
import com.instabug.library.Instabug

class DefaultDiagnosticsConfigProvider : DiagnosticsConfigProvider {

    override var isDiagnosticsAvailable: Boolean by crashPref(
        keyValue = DiagnosticsConstants.Preferences.CRASH_DIAGNOSTICS_AVAILABILITY
    )

    /**
     * Recomputed on every read, so a change to any of the three conditions shows up right away.
     */
    override val isDiagnosticsEnabled: Boolean
    get() = Instabug.isEnabled() &&
            CrashReportingUtility.isCrashReportingEnabled() &&
            isDiagnosticsAvailable
}
