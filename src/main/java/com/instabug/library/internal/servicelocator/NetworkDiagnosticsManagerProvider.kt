/*
 * Builds a NetworkDiagnosticsManager from the locator's ordered executor, diagnostics
 * configuration provider and caching manager. The scheduled and main-thread executors are taken
 * from the PoolProvider singleton.
 */
package com.instabug.library.internal.servicelocator

import com.instabug.library.networkDiagnostics.manager.NetworkDiagnosticsManager
import com.instabug.library.util.threading.PoolProvider

internal object NetworkDiagnosticsManagerProvider : () -> NetworkDiagnosticsManager {

    override fun invoke(): NetworkDiagnosticsManager {
        return NetworkDiagnosticsManager(
            executor = CoreServiceLocator.getOrderedExecutor(),
            configurationProvider = CoreServiceLocator.getNetworkDiagnosticsConfigurationProvider(),
            cache = CoreServiceLocator.getNetworkDiagnosticsCachingManager(),
            scheduledExecutor = PoolProvider.getInstance().scheduledExecutor,
            mainThreadExecutor = PoolProvider.getInstance().mainExecutor
        )
    }
}
