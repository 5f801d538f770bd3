package com.instabug.commons.diagnostics.configurations

/**
 * Holds whether diagnostics are available, which fetched configuration can set, and a read-only
 * enabled flag.
 */
interface DiagnosticsConfigProvider {
    var isDiagnosticsAvailable: Boolean
    val isDiagnosticsEnabled: Boolean
}
