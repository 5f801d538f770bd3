/*
 * Every lifecycle and event step is posted to one ordered IO queue, so migration, sync, captor
 * start and stop, and configuration changes run one at a time in arrival order. The migrated flag
 * limits migration and its first sync to once after init. When fetched features turn terminations
 * off, the captor stops and all stored terminations and snapshot files are deleted.
 */
package com.instabug.terminations

import android.content.Context
import com.instabug.commons.PluginDelegate
import com.instabug.commons.logging.logVerbose
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.threading.PoolProvider
import com.instabug.terminations.di.ServiceLocator

/**
 * App terminations: on the first foreground of a run, the previous run's snapshot is migrated into a
 * termination (if it was one) and the stored ones are sent; then the snapshot captor runs while enabled.
 */
class TerminationsPluginDelegate : PluginDelegate {
    private var migrated = false
    private val provider get() = ServiceLocator.terminationsConfigurationProvider

    override fun init(context: Context) {
        migrated = false
    }

    override fun start(context: Context) = operateOnExec {
        SettingsManager.getInstance().reproConfigurations?.let { ServiceLocator.configurationsHandler.handle(it.modesMap) }
    }

    override fun wake() = operateOnExec {
        // While the feature is disabled, both migration and capture are skipped and migrated stays
        // false, so migration happens on the first wake after it is enabled.
        if (!provider.isEnabled) return@operateOnExec
        if (!migrated) {
            migrated = true
            // A new migrator is built and invoked here, and its result is only logged.
            logVerbose("Terminations -> migration result ${ServiceLocator.getMigrator()()}")
            ServiceLocator.syncManager.sync()
        }
        // This runs after migration in the same task, so the previous run's snapshot is read and
        // deleted before the captor starts.
        ServiceLocator.getCaptorsRegistry().start(CALLER_ID, AbstractTerminationSnapshotCaptor.Factory())
    }

    override fun sleep() = Unit

    override fun stop() = operateOnExec { ServiceLocator.getCaptorsRegistry().stop(CALLER_ID, CAPTOR_ID) }

    override fun handleSDKCoreEvent(sdkCoreEvent: IBGSdkCoreEvent) {
        when (sdkCoreEvent) {
            is IBGSdkCoreEvent.FeaturesFetched -> operateOnExec {
                ServiceLocator.configurationsHandler.handleConfiguration(sdkCoreEvent.response)
                if (!provider.isEnabled) {
                    ServiceLocator.getCaptorsRegistry().stop(CALLER_ID, CAPTOR_ID)
                    ServiceLocator.cachingManager.deleteAll(ServiceLocator.appCtx)
                    ServiceLocator.getTerminationsCacheDir().fileDirectory.deleteRecursively()
                }
            }
            is IBGSdkCoreEvent.NetworkActivated -> operateOnExec { if (provider.isEnabled) ServiceLocator.syncManager.sync() }
            is IBGSdkCoreEvent.ReproState -> operateOnExec { ServiceLocator.configurationsHandler.handle(sdkCoreEvent.modesMap) }
            else -> Unit
        }
    }

    private fun operateOnExec(operation: () -> Unit) = PoolProvider.postOrderedIOTask("trm-op") { operation() }

    private companion object {
        const val CALLER_ID = 2
        const val CAPTOR_ID = 2
    }
}
