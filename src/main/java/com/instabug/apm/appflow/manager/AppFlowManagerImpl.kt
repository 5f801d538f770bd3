/*
 * Moves every app-flow call onto the executor from executorProvider and runs the matching use case
 * there, but only if its provider returns one. Public calls therefore return at once, except
 * registerReadinessHandler, which waits. Enabling registers the session observer, an app-state
 * listener with the dispatcher and a session readiness handler with the lazy data provider.
 * Disabling removes all three and then runs the disabled use case. The two nullable fields record
 * what is currently registered, so repeated enabling adds the listener and handler only once and
 * stopping removes exactly what was added.
 */
package com.instabug.apm.appflow.manager

import com.instabug.apm.appStateDispacher.AppStateEventDispatcher
import com.instabug.apm.appStateDispacher.AppStateEventListener
import com.instabug.apm.appflow.configuration.AppFlowConfigurationProvider
import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.appflow.usecases.UseCase
import com.instabug.apm.common.concurrent.checkAndReportError
import com.instabug.apm.di.Provider
import com.instabug.apm.handler.session.APMSessionObserver
import com.instabug.apm.handler.session.SessionObserverHandler
import com.instabug.apm.model.TimeCaptureBoundModel
import com.instabug.apm.v3_session_data_readiness.APMSessionLazyDataProvider
import com.instabug.apm.v3_session_data_readiness.APMSessionReadinessHandler
import com.instabug.apm.v3_session_data_readiness.APMSessionReadinessManager
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService

internal class AppFlowManagerImpl(
    private val startAppFlowUseCaseProvider: Provider<UseCase<TimeCaptureBoundModel<String>, Unit>?>,
    private val endAppFlowUseCaseProvider: Provider<UseCase<TimeCaptureBoundModel<String>, Unit>?>,
    private val setFlowAttributeUseCaseProvider: Provider<UseCase<TimeCaptureBoundModel<AppFlowAttribute>, Unit>?>,
    private val appFlowDisabledUseCaseProvider: Provider<UseCase<Unit, Unit>?>,
    private val appFlowAppLaunchUseCaseProvider: Provider<UseCase<Unit, Unit>?>,
    private val appFlowConfigurationProvider: AppFlowConfigurationProvider,
    private val sessionObserver: APMSessionObserver,
    private val appFlowAppStateEventListenerProvider: Provider<AppStateEventListener?>,
    private val appStateEventDispatcher: AppStateEventDispatcher,
    private val appFlowApmSessionReadinessHandlerProvider: Provider<APMSessionReadinessHandler?>,
    private val apmSessionLazyDataProvider: APMSessionLazyDataProvider,
    private val executorProvider: Provider<ExecutorService>
) : AppFlowManager,
    APMSessionReadinessManager {

    /**
     * Non-null only while a listener is added to appStateEventDispatcher. It also serves as the
     * guard that lets startSynchronous register only once until stopSynchronous clears it.
     */
    private var appFlowAppStateEventListener: AppStateEventListener? = null
    private var appFlowApmSessionReadinessHandler: APMSessionReadinessHandler? = null

    /**
     * Calls the provider on every access, so each method uses whatever executor the provider
     * returns at that moment.
     */
    private val executor: ExecutorService
        get() = executorProvider()

    override fun endFlow(name: TimeCaptureBoundModel<String>) {
        executor.execute {
            endAppFlowUseCaseProvider()?.invoke(name)
        }
    }

    override fun onNewAppLaunch() {
        executor.execute {
            appFlowAppLaunchUseCaseProvider()?.invoke(Unit)
        }
    }

    /**
     * Reads the enabled flag on the executor. True runs the same guarded start as start(). False
     * tears down the registrations and then runs the disabled use case.
     */
    override fun onStateChanged() {
        executor.execute {
            if (appFlowConfigurationProvider.enabled) {
                startSynchronous()
            } else {
                disableAppFlowFeature()
            }
        }
    }

    override fun setAttribute(attribute: TimeCaptureBoundModel<AppFlowAttribute>) {
        executor.execute {
            setFlowAttributeUseCaseProvider()?.invoke(attribute)
        }
    }

    /**
     * Unlike onStateChanged, does nothing when the feature is disabled, so it never triggers the
     * disabled use case.
     */
    override fun start() {
        executor.execute {
            if (appFlowConfigurationProvider.enabled) {
                startSynchronous()
            }
        }
    }

    // Blocks until the registration has run on the executor
    override fun registerReadinessHandler() {
        // Failures are passed to checkAndReportError instead of being thrown to the caller. These
        // include a rejected submit, an interrupted wait, or the task's own exception, which get()
        // wraps.
        runCatching {
            executor.submit(Callable {
                if (appFlowConfigurationProvider.enabled) {
                    registerAppFlowAPMSessionReadinessHandlerSynchronous()
                }
            }).get()
        }.onFailure {
            checkAndReportError(it)
        }
    }

    override fun startFlow(name: TimeCaptureBoundModel<String>) {
        executor.execute {
            startAppFlowUseCaseProvider()?.invoke(name)
        }
    }

    private fun startSynchronous() {
        // Sits outside the null check, so every enable calls register again. How duplicates are
        // handled depends on SessionObserverHandler.
        SessionObserverHandler.register(sessionObserver)

        // If the provider returns null, the field stays null and the next enable asks the provider
        // again. The nested readiness registration has its own guard, so it is safe to reach it
        // from here and from registerReadinessHandler.
        if (appFlowAppStateEventListener == null) {
            val listener = appFlowAppStateEventListenerProvider()
            appFlowAppStateEventListener =
                listener?.also { appStateEventDispatcher += it }
            registerAppFlowAPMSessionReadinessHandlerSynchronous()
        }
    }

    /**
     * Removes the listener only if one was added. Both fields are then cleared so that a later
     * startSynchronous gets fresh instances from the providers.
     */
    private fun stopSynchronous() {
        SessionObserverHandler.unregister(sessionObserver)

        appFlowAppStateEventListener?.let {
            appStateEventDispatcher.minusAssign(it)
        }
        appFlowAppStateEventListener = null
        unregisterAppFlowAPMSessionReadinessHandlerSynchronous()
    }

    private fun disableAppFlowFeature() {
        // Registrations are removed before the disabled use case runs, within the same executor
        // task.
        stopSynchronous()
        appFlowDisabledUseCaseProvider()?.invoke(Unit)
    }

    private fun registerAppFlowAPMSessionReadinessHandlerSynchronous() {
        // Keeps at most one handler registered. A null from the provider leaves the field null, so
        // the provider is asked again on the next call.
        if (appFlowApmSessionReadinessHandler == null) {
            val handler = appFlowApmSessionReadinessHandlerProvider()
            handler?.let {
                apmSessionLazyDataProvider.registerHandler(it)
            }
            appFlowApmSessionReadinessHandler = handler
        }
    }

    private fun unregisterAppFlowAPMSessionReadinessHandlerSynchronous() {
        appFlowApmSessionReadinessHandler?.let {
            apmSessionLazyDataProvider.unregisterHandler(it)
        }
        appFlowApmSessionReadinessHandler = null
    }
}
