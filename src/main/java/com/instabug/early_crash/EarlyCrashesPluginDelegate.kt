/*
 * Keeps the early-crash feature in step with its configuration, and runs cache upkeep and uploads
 * in response to SDK lifecycle and core events. Each step is posted to PoolProvider's ordered IO
 * queue under one key. start reads the enabled flag, then either trims the cache and uploads or
 * clears the cache. Later feature events re-read the flag and clear the cache only when it turns
 * off. The remaining lifecycle calls do nothing.
 */
package com.instabug.early_crash

import android.content.Context
import com.instabug.commons.PluginDelegate
import com.instabug.early_crash.di.EarlyCrashesServiceLocator
import com.instabug.early_crash.threading.ExecutionMode
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.util.threading.PoolProvider

internal class EarlyCrashesPluginDelegate : PluginDelegate {

    /**
     * Last enabled state seen; it starts false, so a network event that arrives before start's
     * queued task runs triggers no upload.
     */
    private var currentFeatureState: Boolean = false

    /**
     * Acts only on a change of the flag. A switch to disabled wipes every cached early crash,
     * while a switch to enabled starts no upload here.
     */
    internal fun handleConfigurationChanges() {
        val providerState = EarlyCrashesServiceLocator.configurationsProvider.isEarlyCrashesEnabled
        if (providerState == currentFeatureState) return

        currentFeatureState = providerState

        if (providerState.not()) {
            EarlyCrashesServiceLocator.cacheHandler.clearAll(ExecutionMode.orderedCaching)
        }
    }

    private fun internalStart() {
        if (currentFeatureState) {
            with(EarlyCrashesServiceLocator) {
                // Caps the cache at the configured report limit before the uploader job runs.
                cacheHandler.trim(configurationsProvider.maxCachedReports, ExecutionMode.orderedCaching)
                normalEarlyCrashUploaderJob()
            }
        } else {
            EarlyCrashesServiceLocator.cacheHandler.clearAll(ExecutionMode.orderedCaching)
        }
    }

    private fun operateOnExec(operation: () -> Unit) {
        PoolProvider.postOrderedIOTask("early-crashes-lifecycle-op-exec") { operation() }
    }

    override fun handleSDKCoreEvent(sdkCoreEvent: IBGSdkCoreEvent) {
        when {
            // NetworkActivated is matched by equality, while the Features events are matched by
            // type because they carry data such as the fetched response.
            sdkCoreEvent == IBGSdkCoreEvent.NetworkActivated -> {
                operateOnExec {
                    if (currentFeatureState) {
                        EarlyCrashesServiceLocator.normalEarlyCrashUploaderJob()
                    }
                }
            }

            sdkCoreEvent is IBGSdkCoreEvent.Features.Updated -> {
                operateOnExec { handleConfigurationChanges() }
            }

            sdkCoreEvent is IBGSdkCoreEvent.FeaturesFetched -> {
                operateOnExec {
                    // The fetched response is handled before the flag is re-checked, within the
                    // same queued task.
                    EarlyCrashesServiceLocator.configurationsHandler.handleConfiguration(sdkCoreEvent.response)
                    handleConfigurationChanges()
                }
            }

            else -> Unit
        }
    }

    override fun start(context: Context) {
        operateOnExec {
            // Assigns the flag directly instead of going through handleConfigurationChanges, so
            // internalStart still acts when the value equals the default false, for example by
            // clearing leftover cache when the feature is disabled.
            currentFeatureState = EarlyCrashesServiceLocator.configurationsProvider.isEarlyCrashesEnabled
            internalStart()
        }
    }

    override fun init(context: Context) {
        // No-op
    }

    override fun stop() {
        // No-op
    }

    override fun sleep() {
        // No-op
    }

    override fun wake() {
        // No-op
    }
}
