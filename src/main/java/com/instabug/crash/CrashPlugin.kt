/*
 * Connects the crash parts to the SDK's plugin lifecycle. Every lifecycle call and core event goes
 * to each delegate the service locator supplies, in list order. The session data controller is a
 * shared object.
 */
package com.instabug.crash

import android.content.Context
import com.instabug.commons.session.CrashesSessionsDataController
import com.instabug.crash.di.CrashesServiceLocator
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.plugin.Plugin
import com.instabug.library.sessionV3.providers.FeatureSessionDataController
import com.instabug.library.sessionV3.providers.FeatureSessionDataControllerHost

/** The crash parts' plugin: drives every crash delegate (crashes, early crashes, ANRs, hangs, terminations, diagnostics). */
class CrashPlugin : Plugin(), FeatureSessionDataControllerHost {
    /**
     * This is read from the locator on every access, so each call forwards to whatever list the
     * locator holds at that moment.
     */
    private val delegates get() = CrashesServiceLocator.pluginDelegates

    override val sessionDataController: FeatureSessionDataController get() = CrashesSessionsDataController

    override fun init(context: Context) {
        // The base plugin is set up before any delegate initializes.
        super.init(context)
        delegates.forEach { it.init(context) }
    }

    override fun start(context: Context) = delegates.forEach { it.start(context) }
    override fun wake() = delegates.forEach { it.wake() }
    override fun sleep() = delegates.forEach { it.sleep() }
    override fun stop() = delegates.forEach { it.stop() }
    override fun handleSDKCoreEvent(event: IBGSdkCoreEvent) = delegates.forEach { it.handleSDKCoreEvent(event) }
}
