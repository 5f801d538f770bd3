package com.instabug.library.internal.servicelocator

import com.instabug.library.networkDiagnostics.manager.DefaultNetworkDiagnosticsManager
import com.instabug.library.util.threading.PoolProvider

internal object NetworkDiagnosticsManagerProvider : () -> DefaultNetworkDiagnosticsManager {

    override fun invoke(): DefaultNetworkDiagnosticsManager {
        return DefaultNetworkDiagnosticsManager(
            orderedExecutor = CoreServiceLocator.getOrderedExecutor(),
            networkDiagnosticsConfigurationProvider = CoreServiceLocator.getNetworkDiagnosticsConfigurationProvider(),
            networkDiagnosticsCachingManager = CoreServiceLocator.getNetworkDiagnosticsCachingManager(),
            scheduledExecutorService = PoolProvider.getInstance().scheduledExecutor,
            executor = PoolProvider.getInstance().mainExecutor
        )
    }
}
