/*
 * Wires the V3 session components to their collaborators. SessionConfigs and V3SessionDataProvider
 * each fill several interface roles. The mapper, rate handler and detector are lazy singletons
 * built on first use, while sessionExecutor is a getter that asks PoolProvider by name on each
 * read. coreDataControllerHosts supplies the core's own session-data holders, which SessionManager
 * queries together with the plugins.
 */
package com.instabug.library.sessionV3.di

import com.instabug.library.networkv2.INetworkManager
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.sessionV3.configurations.SessionConfigs
import com.instabug.library.sessionV3.providers.FeatureSessionDataControllerHost
import com.instabug.library.sessionV3.providers.V3SessionDataProvider
import com.instabug.library.sessionV3.ratingDialogDetection.KeyboardDetectorProvider
import com.instabug.library.sessionV3.ratingDialogDetection.KeyboardDurationTracker
import com.instabug.library.sessionV3.ratingDialogDetection.RatingDialogDataManager
import com.instabug.library.sessionV3.ratingDialogDetection.RatingDialogDataMapper
import com.instabug.library.sessionV3.ratingDialogDetection.RatingDialogDetector
import com.instabug.library.util.threading.PoolProvider
import java.util.concurrent.Executor

internal object SessionServiceLocator {

    val sessionExecutor: Executor get() = PoolProvider.getSingleThreadExecutor("v3-sessions")

    val ratingDialogDataMapper by lazy { RatingDialogDataMapper() }

    val customStoreRateHandler by lazy {
        // SessionConfigs is passed twice because it implements both of the config interfaces this
        // constructor asks for.
        RatingDialogDataManager(V3SessionDataProvider, SessionConfigs, SessionConfigs, sessionExecutor)
    }

    val ratingDialogDetector by lazy {
        RatingDialogDetector(
            sessionExecutor, V3SessionDataProvider, KeyboardDurationTracker(KeyboardDetectorProvider()),
            SessionConfigs, SessionConfigs
        )
    }

    /** The core's own holders of session data, besides the parts' plugins. */
    fun coreDataControllerHosts(): List<FeatureSessionDataControllerHost> =
        listOf(com.instabug.library.sessionreplay.di.SRMonitoringLocator.sessionHost)
}

internal object SessionsServiceLocator {
    /**
     * SessionManager sends finished sessions through this instance, created on first use.
     */
    val networkManager: INetworkManager by lazy { NetworkManager() }
}
