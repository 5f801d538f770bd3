/*
 * Starts and stops fragment lifecycle span capture by adding or removing one listener on
 * FragmentEventDispatcher. Capture is gated on the APM and fragment-spans configuration flags.
 * Each public method only queues a task on the injected executor, so its effect happens later, in
 * the executor's order. Any exception in a task is caught, reported as a non-fatal diagnostic and
 * logged, and is not rethrown.
 */
package com.instabug.apm.fragment

import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.di.Provider
import com.instabug.apm.handler.fragment.FragmentSpansHandler
import com.instabug.apm.logger.internal.Logger
import com.instabug.library.diagnostics.IBGDiagnostics

import java.util.concurrent.Executor

internal class FragmentSpansHelperImpl(
    private val apmConfigurationProvider: APMConfigurationProvider,
    private val fragmentsLifecycleListener: FragmentLifecycleEventListener,
    private val fragmentSpansHandlerProvider: @JvmSuppressWildcards Provider<FragmentSpansHandler>,
    private val executor: Executor,
    private val logger: @JvmSuppressWildcards Logger
) : FragmentSpansHelper {

    override fun startFragmentsLifecycleCapturing() {
        executor.execute {
            runCatching {
                // The flags are read when the task runs, not when start is called.
                if (canStartFragmentsCapturing()) {
                    FragmentEventDispatcher.addListener(fragmentsLifecycleListener)
                }
            }.onFailure {
                "Error occurred while starting fragments capturing feature: ${it.message}"
                    .let { errorMessage ->
                        IBGDiagnostics.reportNonFatal(it, errorMessage)
                        logger.logSDKProtected(errorMessage)
                    }
            }
        }
    }

    override fun stopFragmentsLifecycleCapturing() {
        executor.execute {
            runCatching {
                stopSynchronous()
            }.onFailure {
                "Error occurred while stopping fragments capturing feature: ${it.message}"
                    .let { errorMessage ->
                        IBGDiagnostics.reportNonFatal(it, errorMessage)
                        logger.logSDKProtected(errorMessage)
                    }
            }
        }
    }

    override fun onFeatureDisabled() {
        executor.execute {
            runCatching {
                stopSynchronous()
                // Stopping happens first, then the cache is cleared. A null handler from the
                // provider skips the clear.
                fragmentSpansHandlerProvider()?.clearCache()
            }.onFailure { throwable ->
                ("Error occurred while handling fragments capturing feature feature " +
                        "disabled: ${throwable.message}")
                    .let { errorMessage ->
                        IBGDiagnostics.reportNonFatal(throwable, errorMessage)
                        logger.logSDKProtected(errorMessage)
                    }
            }
        }
    }

    override fun onNewSessionStarted(sessionId: String) {
        executor.execute {
            runCatching {
                if (canStartFragmentsCapturing()) {
                    // When capture isn't allowed, the session id is dropped, not kept for later.
                    fragmentSpansHandlerProvider()?.onNewSession(sessionId)
                }
            }.onFailure {
                "Error occurred while handling fragment capturing on new session started: ${it.message}"
                    .let { errorMessage ->
                        IBGDiagnostics.reportNonFatal(it, errorMessage)
                        logger.logSDKProtected(errorMessage)
                    }
            }
        }
    }

    private fun stopSynchronous() {
        // Runs on the executor thread when reached through the public methods.
        fragmentsLifecycleListener.cleanup()
        FragmentEventDispatcher.removeListener(fragmentsLifecycleListener)
    }

    /**
     * Both flags must be true. For example, APM enabled with fragment spans disabled gives false,
     * which blocks both starting and new-session forwarding.
     */
    fun canStartFragmentsCapturing(): Boolean {
        return apmConfigurationProvider.isAPMEnabled && apmConfigurationProvider.isFragmentSpansEnabled
    }
}
