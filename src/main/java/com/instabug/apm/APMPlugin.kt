/*
 * Ties APM to the core plugin lifecycle: init prepares the context, database and launch data;
 * start registers activity callbacks and starts app-state dispatch, app flows and a sync. wake
 * opens an APM session for the running core session, sleep ends it and notifies the V3 session
 * sync, and stop unregisters the callbacks and ends it. Session and configuration work is
 * submitted to one APM single-thread executor, so it runs in submission order. A fetched config
 * that reports APM as available calls wake again.
 */
package com.instabug.apm

import android.content.Context
import com.instabug.apm.appflow.di.AppFlowServiceLocator
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.handler.session.SessionHandlerImpl
import com.instabug.apm.lifecycle.ActivityCallbacks
import com.instabug.apm.lifecycle.AppLaunchLifeCycleCallbacksImpl
import com.instabug.apm.util.isCurrentPlatformCP
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.plugin.Plugin
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.sessionV3.providers.FeatureSessionDataController
import com.instabug.library.sessionV3.providers.FeatureSessionDataControllerHost

/**
 * The APM part: keeps the "apm" config of each fetched feature config, opens an APM session on
 * each core session and closes it (then syncs) when the core session finishes.
 */
class APMPlugin : Plugin(), FeatureSessionDataControllerHost {

    override val sessionDataController: FeatureSessionDataController
        get() = ServiceLocator.getSessionDataController()

    /**
     * A getter that fetches the executor registered under the APM executor name each time.
     */
    private val executor get() = ServiceLocator.getSingleThreadExecutor(AppLaunchLifeCycleCallbacksImpl.APM_EXECUTOR)

    override fun init(context: Context) {
        super.init(context)
        ServiceLocator.setContext(context.applicationContext)
        // The database manager is initialized here, before start submits any work that uses
        // storage.
        DatabaseManager.init(context)
        ServiceLocator.getAppLaunchDataRepository() // the app's creation stage starts with the SDK's build
    }

    /**
     * Kept so stop can unregister the callbacks; null until start runs.
     */
    private var activityCallbacks: ActivityCallbacks? = null

    override fun start(context: Context) {
        activityCallbacks = ActivityCallbacks(context, isCurrentPlatformCP()).also { it.register() }
        executor.execute {
            ServiceLocator.getAppStateEventDispatcher().start()
            // Starts the app flow manager, then records the new launch, only when the manager
            // exists.
            AppFlowServiceLocator.manager?.run { start(); onNewAppLaunch() }
            ServiceLocator.getApmSyncManager().syncIfPossible()
        }
    }

    override fun wake() {
        // With no running core session, no APM session is opened.
        val coreSession = InstabugCore.getRunningSession() ?: return
        executor.execute { ServiceLocator.getSessionHandler().startSession(coreSession) }
    }

    override fun sleep() {
        executor.execute {
            ServiceLocator.getSessionHandler().endSession(SessionHandlerImpl.END_REASON_FINISHED)
            // The sync notifier is invoked after the session has ended, on the same executor.
            ServiceLocator.getAPMV3SessionSyncNotifier()()
        }
    }

    override fun stop() {
        activityCallbacks?.unregister()
        // Unlike sleep, stop ends the session without notifying the sync.
        executor.execute { ServiceLocator.getSessionHandler().endSession(SessionHandlerImpl.END_REASON_FINISHED) }
    }

    override fun handleSDKCoreEvent(event: IBGSdkCoreEvent) {
        if (event is IBGSdkCoreEvent.FeaturesFetched) {
            executor.execute {
                // handleConfiguration returns whether APM is available under the fetched config.
                val available = ServiceLocator.getApmConfigurationHandler().handleConfiguration(event.response)
                // a session that began before APM was enabled gets its APM session now
                if (available) wake()
            }
        }
    }
}
