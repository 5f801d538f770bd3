/*
 * Picks native or cross-platform screen-loading capture from the platform that the settings
 * report. It creates one handler lazily and registers it with the composite activity callbacks so
 * that it receives UI trace events. The handler and repo fields are shared state: start paths fill
 * them only while null, and stop paths unregister, clear and null them. Most public calls post
 * their work to the executor. startSynchronous, cacheCurrentScreenLoadingCP and
 * reportScreenLoadingCP run on the caller's thread. End calls are gated by a validator and
 * silently drop null arguments or a missing handler.
 */
package com.instabug.apm.screenloading.manager

import android.app.Activity
import android.content.Context
import androidx.annotation.WorkerThread
import com.instabug.apm.cache.handler.uitrace.UiLoadingMetricCacheHandler
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.di.Provider
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.sanitization.Validator
import com.instabug.apm.screenloading.handler.CPScreenLoadingHandlerImpl
import com.instabug.apm.screenloading.handler.NativeScreenLoadingHandlerImpl
import com.instabug.apm.screenloading.repo.NativeScreenLoadingRepo
import com.instabug.apm.uitrace.activitycallbacks.CompositeApmUiTraceActivityCallbacks
import com.instabug.apm.util.reportAndLogError
import com.instabug.library.factory.Factory
import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.settings.SettingsManager
import java.util.concurrent.Executor

internal class ScreenLoadingManagerImpl(
    private val configurationProvider: APMConfigurationProvider,
    private val executor: Executor,
    private val settingsManager: SettingsManager,
    private val nativeScreenLoadingHandlerFactoryProvider: Provider<ParameterizedFactory<NativeScreenLoadingHandlerImpl, NativeScreenLoadingRepo>>,
    private val cpScreenLoadingHandlerProvider: Provider<CPScreenLoadingHandlerImpl>,
    private val compositeApmUiTraceActivityCallbacks: CompositeApmUiTraceActivityCallbacks,
    private val nativeScreenLoadingRepoFactory: Factory<NativeScreenLoadingRepo>,
    private val cacheHandler: UiLoadingMetricCacheHandler,
    private val logger: Logger,
    private val contextProvider: Provider<Context?>,
    private val endScreenLoadingValidatorProvider: Provider<Validator<Unit>>
) : ScreenLoadingManager {
    /**
     * Set only by startCpScreenLoadingCapturing and nulled by stopCpScreenLoading; while it is
     * null, the CP end, report and cache calls do nothing.
     */
    private var cpScreenLoadingHandler: CPScreenLoadingHandlerImpl? = null
    /**
     * Null until native capture starts and reset by stopNativeScreenLoadingCapturing; while it is
     * null, endScreenLoading is a no-op.
     */
    private var nativeScreenLoadingHandler: NativeScreenLoadingHandlerImpl? = null
    /**
     * Passed to the native handler when that handler is created; endAll ends its traces, and
     * stopping clears it before the reference is dropped.
     */
    private var nativeScreenLoadingRepo: NativeScreenLoadingRepo? = null

    @WorkerThread
    override fun start() {
        executor.execute {
            // The check runs inside the task, so it reads the configuration at execution time, not
            // at call time.
            if(configurationProvider.isAutoUiLoadingMetricsFullyEnabled()) {
                startSynchronous()
            }
        }
    }

    /**
     * Does no configuration check itself, because start and onStateChanged check before calling
     * it; any failure, including one from the platform lookup, is logged and reported, not thrown.
     */
    override fun startSynchronous() {
        try {
            // Only PLATFORM_ANDROID selects native capture; any other platform value selects
            // cross-platform capture.
            if (isNativeApp()) {
                startNativeScreenLoadingCapturing()
            } else {
                startCpScreenLoadingCapturing()
            }
        } catch (e: Throwable) {
              logger.reportAndLogError("Error while starting ScreenLoading feature",e)
        }
    }
    private fun createAndRegisterNativeScreenLoadingHandlerIfPossible(repo: NativeScreenLoadingRepo) {
        // Each handler is created and added to the callbacks at most once; when a handler already
        // exists, the repo argument is ignored.
        if (nativeScreenLoadingHandler == null) {
            val nativeScreenLoadingHandler = nativeScreenLoadingHandlerFactoryProvider.invoke()
                .create(repo)
            compositeApmUiTraceActivityCallbacks.add(nativeScreenLoadingHandler)
            this.nativeScreenLoadingHandler = nativeScreenLoadingHandler
        }
    }

    private fun isNativeApp(): Boolean {
        return settingsManager.getEarlyCurrentPlatform(contextProvider.invoke()) == SettingsManager.PLATFORM_ANDROID
    }

    private fun isValidToUseEndAPI(): Boolean {
        // A validator is fetched from the provider on every check; the Unit argument carries no
        // data.
        return endScreenLoadingValidatorProvider.invoke().isValid(Unit)
    }

    private fun startCpScreenLoadingCapturing() {
        // Same once-only guard as the native path, so repeated starts never add a second CP
        // handler.
        if (cpScreenLoadingHandler == null) {
            val cpScreenLoadingHandler = cpScreenLoadingHandlerProvider.invoke()
            compositeApmUiTraceActivityCallbacks.add(cpScreenLoadingHandler)
            this.cpScreenLoadingHandler = cpScreenLoadingHandler
        }
    }

    private fun startNativeScreenLoadingCapturing() {

        // An existing repo is kept, so a repeated start preserves its traces; a new one is created
        // only after a stop has nulled it.
        if (nativeScreenLoadingRepo == null) {
            nativeScreenLoadingRepo = nativeScreenLoadingRepoFactory.create()
        }
        nativeScreenLoadingRepo?.let {
            createAndRegisterNativeScreenLoadingHandlerIfPossible(
                it
            )

        }
    }

    @WorkerThread
    override fun cacheCurrentScreenLoadingCP() {
        // Without a CP handler nothing is cached.
        cpScreenLoadingHandler?.cacheCurrentTrace()

    }

    @WorkerThread
    private fun stopCpScreenLoading() {
        // Unregistering stops the handler from receiving activity events; the CP path has no repo
        // to clear.
        cpScreenLoadingHandler?.let { compositeApmUiTraceActivityCallbacks.remove(it) }

        cpScreenLoadingHandler = null
    }

    override fun <T : Activity> endScreenLoading(
        activityClass: Class<T>?,
        timeMetric: EventTimeMetricCapture?
    ) {
        executor.execute {
            // A failed validation or any null argument drops the call without logging; the native
            // handler exists only after the Android platform path has started.
            if (isValidToUseEndAPI() && activityClass != null && timeMetric != null) {
                nativeScreenLoadingHandler?.endScreenLoading(
                    activityClass,
                    timeMetric
                )
            }
        }
    }

    override fun endScreenLoadingCP(timeStampMicro: Long?, uiTraceId: Long?) {
        executor.execute {
            // Same gating as the native end call: the validator, then non-null timestamp and trace
            // id, then an existing CP handler.
            if (isValidToUseEndAPI()
                && timeStampMicro != null
                && uiTraceId != null
            ) {
                cpScreenLoadingHandler?.endScreenLoading(
                    timeStampMicro,
                    uiTraceId
                )
            }
        }
    }

    override fun reportScreenLoadingCP(
        startTimeStampMicro: Long?,
        durationMicro: Long?,
        uiTraceId: Long?
    ) {
        // All three values are required; for example, a null duration skips reporting even when
        // the start and trace id are set.
        val shouldBypassReporting = startTimeStampMicro == null
            || durationMicro == null
            || uiTraceId == null

        if (shouldBypassReporting) return

        // Unlike the end calls, this runs on the caller's thread and applies no validator.
        cpScreenLoadingHandler?.let {
            it.reportScreenLoading(
                startTimeStampMicro,
                durationMicro,
                uiTraceId
            )
        }

    }

    @WorkerThread
    override fun onStateChanged() {
        // Each configuration change either starts or fully stops capture; because start only fills
        // null fields, repeated enabled notifications create nothing new.
        executor.execute {
            if(configurationProvider.isAutoUiLoadingMetricsFullyEnabled()){
                startSynchronous()
            } else {
                stopSynchronous()
            }
        }
    }


    @WorkerThread
    override fun endAll() {
        executor.execute {
            try {
                // Native traces are ended through the repo before the CP handler caches; a throw
                // from the first step skips the second.
                nativeScreenLoadingRepo?.endAll()
                cpScreenLoadingHandler?.cacheSynchronous()
            } catch (e: Throwable) {
                logger.reportAndLogError("An error occurred while caching screenLoading traces",e)
            }
        }
    }
    @WorkerThread
    private fun stopNativeScreenLoadingCapturing() {
        // The handler is unregistered before the repo is cleared, then both references are nulled
        // so that the next start builds new ones.
        nativeScreenLoadingHandler?.let { compositeApmUiTraceActivityCallbacks.remove(it) }

        nativeScreenLoadingRepo?.clearAll()

        nativeScreenLoadingHandler = null
        nativeScreenLoadingRepo = null
    }
    @WorkerThread
    private fun stopSynchronous() {
        try {
            stopNativeScreenLoadingCapturing()
            stopCpScreenLoading()
            // After both modes stop, all cached UI loading metrics are removed; a throw in either
            // stop step skips this removal.
            cacheHandler.removeAll()
        } catch (e: Throwable) {
            logger.reportAndLogError("Error while stopping screenLoading feature",e)
        }
    }

}
