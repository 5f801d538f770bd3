/*
 * Sends a diagnostic event to the SDK diagnostics logger immediately, but only after three checks
 * pass in order: the device runs Android R or newer, diagnostics are enabled, and the event's own
 * predicate allows it.
 */
package com.instabug.commons.diagnostics.reporter

import com.instabug.commons.diagnostics.di.DiagnosticsLocator
import com.instabug.commons.diagnostics.event.DiagnosticEvent
import com.instabug.commons.logging.logVerbose
import com.instabug.commons.utils.isAtLeastRunningR
import com.instabug.library.diagnostics.IBGDiagnostics

internal class DefaultDiagnosticsReporter : DiagnosticsReporter {

    /**
     * The config provider is looked up on each call, so flag changes apply without recreating the
     * reporter.
     */
    private fun isDiagnosticsEnabled() = DiagnosticsLocator.getConfigProvider().isDiagnosticsEnabled

    override fun report(event: DiagnosticEvent) {
        if (!isAtLeastRunningR()) return

        if (!isDiagnosticsEnabled()) return

        // The event's predicate runs only after both global checks have passed.
        if (!event.reportingPredicate()) return

        IBGDiagnostics.logEventImmediately(event.key, event.count)
        logVerbose("SDK diagnostic event %s reported.".format(event.toString()))
    }
}
