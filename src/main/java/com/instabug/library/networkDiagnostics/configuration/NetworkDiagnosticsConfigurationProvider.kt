/*
 * Holds whether network diagnostics is on; both readable and settable.
 */
package com.instabug.library.networkDiagnostics.configuration

internal interface NetworkDiagnosticsConfigurationProvider {
    var networkDiagnosticsEnabled: Boolean
}
