/*
 * Turns Compose span listening on and off. While configurations.enabled holds, one listener from
 * listenerFactory is registered with ComposeEventDispatcher; otherwise that listener is removed
 * and cached data is cleared. setSDKEnabled stores the caller's flag only after the checks for APM
 * availability, APM enablement and the feature flag all pass, then calls onStateChanged. start and
 * onStateChanged both hand their work to the injected executor.
 */
package com.instabug.apm.compose.compose_spans

import com.instabug.apm.compose.ComposeEventDispatcher
import com.instabug.apm.compose.ComposeEventListener
import com.instabug.apm.compose.compose_spans.configuration.ComposeSpansConfigurationProvider
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansHandler
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.logger.APMLogger
import com.instabug.library.factory.Factory
import java.util.concurrent.Executor

/**
 * Entry point of listening in compose context and controlling feature status
 */
internal class ComposeSpansManagerImpl(
    private val apmConfigurations: APMConfigurationProvider,
    private val executor: Executor,
    private val listenerFactory: Factory<ComposeEventListener>,
    private val configurations: ComposeSpansConfigurationProvider,
    private val handler: ComposeSpansHandler
) : ComposeSpansManager {

    /**
     * The registered listener, or null when not listening; it is read and written only inside
     * synchronized(this).
     */
    private var listener: ComposeEventListener? = null

    /**
     * The checks run in order, and the first failing one logs its message and leaves sdkEnabled
     * unchanged.
     */
    override fun setSDKEnabled(isEnabled: Boolean) = when {
        !apmConfigurations.isAPMFeatureAvailable -> {
            APMLogger.e(NBAPM_NOT_AVAILABLE)
        }

        !apmConfigurations.isAPMSdkEnabled -> {
            APMLogger.e(APM_DISABLED)
        }

        !configurations.featureEnabled -> {
            APMLogger.e(SCREEN_LOADING_DISABLED)
        }

        else -> setComposeSdkEnabledValue(isEnabled)
    }

    private fun setComposeSdkEnabledValue(isEnabled: Boolean) {
        configurations.sdkEnabled = isEnabled
        // Applying the new flag right away registers or removes the listener to match it.
        onStateChanged()
    }

    /**
     * startSynchronous does nothing when a listener already exists, so repeated start calls
     * register at most one.
     */
    override fun start() = executor.execute {
        startSynchronous()
    }

    /**
     * When enabled, listening starts and segmentation data is cleared if segmentation is off. When
     * disabled, the listener is removed and handler.clearAll drops all cached span data.
     */
    override fun onStateChanged() = executor.execute {
        if (configurations.enabled) {
            startSynchronous()
            clearSegmentationDataIfNotEnabled()
        } else {
            stopSynchronous()
            handler.clearAll()
        }
    }

    private fun startSynchronous() = synchronized(this) {
        // enabled is checked again under the lock because state may have changed between queuing
        // start and running it.
        if (listener == null && configurations.enabled) {
            listenerFactory.create().also {
                listener = it
                ComposeEventDispatcher.addListener(it)
            }
        }
    }

    private fun stopSynchronous() = synchronized(this) {
        listener?.let {
            ComposeEventDispatcher.removeListener(it)
            listener = null
        }
    }

    /**
     * The empty else branch lets this if serve as the expression body.
     */
    private fun clearSegmentationDataIfNotEnabled() = if (!configurations.screenLoadingSegmentationBeEnabled) {
        handler.clearScreenLoadingSegmentationData()
    } else {
    }

    companion object {
        private const val NBAPM_NOT_AVAILABLE = "setComposableSpansEnabled wasn’t called as the performance monitoring product (APM) seems to be disabled for your company on Instabug. Please contact Instabug’s support team from your dashboard for more information."
        private const val APM_DISABLED =
            "setComposableSpansEnabled wasn't called as the performance monitoring product (APM) seems to be disabled from your side. Please make sure to enable it first by following the instructions at this link: https://docs.instabug.com/reference/showing-and-manipulating-the-invocation#enable-or-disable-apm"
        private const val SCREEN_LOADING_DISABLED = "setComposableSpansEnabled wasn’t called as the feature seems to be disabled for your company on Instabug. Please contact Instabug’s support team from your dashboard for more information."
    }
}
