/*
 * Contract to save, clear and load the network diagnostics request stats; loading returns a
 * non-null wrapper.
 */
package com.instabug.library.networkDiagnostics.caching

import com.instabug.library.networkDiagnostics.model.NetworkDiagnosticsWrapper

internal interface NetworkDiagnosticsCache {
    fun saveDiagnostics(networkDiagnosticsWrapper: NetworkDiagnosticsWrapper)
    fun clearDiagnostics()
    fun loadDiagnostics(): NetworkDiagnosticsWrapper
}
