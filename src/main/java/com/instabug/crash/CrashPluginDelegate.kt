/*
 * Wires fatal and non-fatal crash reporting to the plugin lifecycle. Init installs the uncaught
 * exception handler, and start and network activation try to upload cached crashes on the IO pool.
 * Fetched features and repro modes go to the crash and common configuration handlers. Stop, wake
 * and sleep do nothing.
 */
package com.instabug.crash

import android.content.Context
import com.instabug.commons.PluginDelegate
import com.instabug.commons.di.CommonsLocator
import com.instabug.crash.di.CrashesServiceLocator
import com.instabug.crash.network.InstabugCrashesUploaderJob
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.util.threading.PoolProvider

/** Fatal and non-fatal crash reporting: the uncaught exception handler, the configurations and the uploads. */
internal class CrashPluginDelegate : PluginDelegate {

    override fun init(context: Context) {
        // Installing twice still leaves one handler, since install skips it when the default is
        // already the SDK's.
        InstabugUncaughtExceptionHandler.install()
    }

    override fun start(context: Context) {
        PoolProvider.postIOTask { syncCrashes() }
    }

    private fun syncCrashes() {
        // Uploads start only while crash reporting is enabled; otherwise nothing is sent.
        if (CrashesServiceLocator.crashConfigurationProvider.isCrashReportingEnabled) InstabugCrashesUploaderJob.getInstance().start()
    }

    override fun handleSDKCoreEvent(sdkCoreEvent: IBGSdkCoreEvent) {
        when (sdkCoreEvent) {
            is IBGSdkCoreEvent.NetworkActivated -> syncCrashes()
            is IBGSdkCoreEvent.FeaturesFetched -> {
                CrashesServiceLocator.getCrashConfigurationHandler().handleConfiguration(sdkCoreEvent.response)
                CommonsLocator.configurationsHandler.handleConfiguration(sdkCoreEvent.response)
                // The repro proxy is evaluated after both handlers have stored the new values, so
                // it sees this response's settings.
                CommonsLocator.reproProxy.evaluate(CommonsLocator.getConfigurationsProvider())
                CommonsLocator.reproProxy.evaluate(CrashesServiceLocator.nonFatalsConfigurationsProvider)
            }
            is IBGSdkCoreEvent.ReproState -> {
                CommonsLocator.configurationsHandler.handle(sdkCoreEvent.modesMap)
                CrashesServiceLocator.nonFatalsReproConfigurationsHandler.handle(sdkCoreEvent.modesMap)
            }
            else -> Unit
        }
    }

    override fun stop() = Unit
    override fun wake() = Unit
    override fun sleep() = Unit
}
