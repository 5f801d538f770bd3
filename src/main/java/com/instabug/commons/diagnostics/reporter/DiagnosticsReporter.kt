/*
 * A single-method interface, so a lambda can serve as the reporter of a diagnostics event.
 */
package com.instabug.commons.diagnostics.reporter

import com.instabug.commons.diagnostics.event.DiagnosticEvent

fun interface DiagnosticsReporter {
    fun report(event: DiagnosticEvent)
}
