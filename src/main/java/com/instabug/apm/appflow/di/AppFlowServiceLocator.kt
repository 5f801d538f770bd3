/*
 * Builds the app flow feature's objects on demand and hands them out: the configuration provider,
 * cache handler, handler, use cases, executor, listeners and the manager that ties them together.
 * Dependencies resolve in a chain. The configuration provider and the database-backed cache
 * handler feed the handler, and the handler feeds every use case, so a missing platform piece
 * makes every getter above it return null. The manager and the configuration provider are kept by
 * strong references once built. The other cached pieces are held through weak references and
 * rebuilt after collection, and the remaining getters build a new object on each call.
 */
package com.instabug.apm.appflow.di

import com.instabug.apm.appStateDispacher.AppStateEventListener
import com.instabug.apm.appflow.AppFlowAppStateEventListener
import com.instabug.apm.appflow.AppFlowSessionModelFiller
import com.instabug.apm.appflow.AppFlowSessionObserver
import com.instabug.apm.appflow.AppFlowSessionReadinessHandler
import com.instabug.apm.appflow.SessionAppFlowAndExecutionTraceJsonFiller
import com.instabug.apm.appflow.configuration.AppFlowConfigurationHandler
import com.instabug.apm.appflow.configuration.AppFlowConfigurationProvider
import com.instabug.apm.appflow.configuration.AppFlowConfigurationProviderImpl
import com.instabug.apm.appflow.handler.AppFlowCacheHandler
import com.instabug.apm.appflow.handler.AppFlowCacheHandlerImpl
import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.appflow.handler.AppFlowHandlerImpl
import com.instabug.apm.appflow.manager.AppFlowManager
import com.instabug.apm.appflow.manager.AppFlowManagerImpl
import com.instabug.apm.appflow.map.AppFlowAttributeContentValuesMapper
import com.instabug.apm.appflow.map.AppFlowContentValuesMapper
import com.instabug.apm.appflow.map.AppFlowCursorParser
import com.instabug.apm.appflow.map.AppFlowJsonMapper
import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.appflow.model.AppFlowCacheModel
import com.instabug.apm.appflow.usecases.AppFLowAppLaunchUseCase
import com.instabug.apm.appflow.usecases.AppFlowBackgroundUseCase
import com.instabug.apm.appflow.usecases.AppFlowForegroundUseCase
import com.instabug.apm.appflow.usecases.AppFlowNewSessionUseCase
import com.instabug.apm.appflow.usecases.DisabledUseCase
import com.instabug.apm.appflow.usecases.EndAppFlowUseCase
import com.instabug.apm.appflow.usecases.RefreshBackgroundFlowUseCase
import com.instabug.apm.appflow.usecases.SetFlowAttributeUseCase
import com.instabug.apm.appflow.usecases.StartAppFlowUseCase
import com.instabug.apm.appflow.usecases.UseCase
import com.instabug.apm.appflow.validate.AppFlowAttributeConfigurationValidator
import com.instabug.apm.appflow.validate.AppFlowAttributeSanitizer
import com.instabug.apm.appflow.validate.AppFlowAttributeValidator
import com.instabug.apm.appflow.validate.AppFlowNameSanitizer
import com.instabug.apm.appflow.validate.AppFlowNameValidator
import com.instabug.apm.appflow.validate.ConfigurationsValidator
import com.instabug.apm.common.concurrent.OrderedExecutor
import com.instabug.apm.configuration.ConfigurationHandler
import com.instabug.apm.di.Provider
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.handler.session.APMSessionObserver
import com.instabug.apm.model.TimeCaptureBoundModel
import com.instabug.apm.networking.mapping.sessions.SessionFeatureJsonFiller
import com.instabug.apm.networking.mapping.sessions.SessionModelFiller
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.apm.sanitization.Validator
import com.instabug.apm.v3_session_data_readiness.APMSessionReadinessHandler
import com.instabug.apm.v3_session_data_readiness.APMSessionReadinessManager
import com.instabug.library.core.eventbus.AppStateEvent
import com.instabug.library.map.Mapper
import com.instabug.library.model.common.Session
import com.instabug.library.util.threading.PoolProvider
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import kotlin.Pair
import org.json.JSONArray

/**
 * Every cache below lives in this object, so it is shared by all callers. Nothing here clears the
 * two strongly held values once they are set.
 */
internal object AppFlowServiceLocator {

    @Volatile
    private var _manager: AppFlowManagerImpl? = null
    /**
     * Kept strongly like the manager. While creation keeps returning null, each access tries
     * again.
     */
    @Volatile
    private var _configurationProvider: AppFlowConfigurationProvider? = null
    /**
     * A weak reference lets the garbage collector drop an instance that nothing else holds. The
     * getter then builds a new one, so state kept inside an instance lasts only while some other
     * owner still references it. The same applies to every weak reference below.
     */
    @Volatile
    private var newSessionUseCaseReference: WeakReference<UseCase<Pair<Session, Session?>, Unit>>? = null

    /**
     * Start, end and attribute use cases are cached separately even though start and end share a
     * type. Each is built with its own API name in its configuration validator.
     */
    private var startFlowUseCaseReference: WeakReference<UseCase<TimeCaptureBoundModel<String>, Unit>>? =
        null

    private var endFlowUseCaseReference: WeakReference<UseCase<TimeCaptureBoundModel<String>, Unit>>? =
        null

    private var addAttributeUseCaseReference: WeakReference<UseCase<TimeCaptureBoundModel<AppFlowAttribute>, Unit>>? =
        null

    private var disabledUseCaseReference: WeakReference<UseCase<Unit, Unit>>? = null

    private var appFLowAppLaunchUseCaseReference: WeakReference<UseCase<Unit, Unit>>? = null

    private var foregroundUseCaseReference: WeakReference<UseCase<Pair<AppStateEvent.ForegroundAppStateEvent, AppStateEvent.BackgroundAppStateEvent?>, Unit>>? =
        null

    private var backgroundUseCaseReference: WeakReference<UseCase<Unit, Unit>>? = null

    private var appFlowApmSessionReadinessHandlerReference: WeakReference<APMSessionReadinessHandler>? =
        null

    /**
     * One refresh use case is shared by the start, end and attribute use cases through
     * getRefreshBackgroundUseCase.
     */
    private var refreshBackgroundFlowUseCaseReference: WeakReference<UseCase<Long, Boolean?>>? = null

    private var executorReference: WeakReference<ExecutorService>? = null

    private var cacheHandlerReference: WeakReference<AppFlowCacheHandler>? = null

    private var handlerReference: WeakReference<AppFlowHandler>? = null

    /**
     * This and getSessionReadinessManager return the same lazily built AppFlowManagerImpl under
     * two of its interfaces. Both are null until the configuration provider exists.
     */
    val manager: AppFlowManager?
        get() {
            return getManagerImpl()
        }

    fun getSessionReadinessManager(): APMSessionReadinessManager? {
        return getManagerImpl()
    }

    /**
     * The first read skips the lock for the fast path. On null, the shared lock is taken and the
     * field read again, so two threads racing on first use build only one manager. If
     * createAppFlowManager returns null, also is skipped, _manager stays null and the next call
     * retries.
     */
    private fun getManagerImpl(): AppFlowManagerImpl? {
        return _manager ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            _manager ?: createAppFlowManager().also { _manager = it }
        }
    }

    /**
     * Unlike most getters here this never returns null. It is held weakly, so after collection a
     * new OrderedExecutor named app_flow_executor is wrapped around the pool's ordered executor
     * again.
     */
    internal val appFlowExecutor: ExecutorService
        get() {
            return executorReference?.get()
                ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                    executorReference?.get() ?: createAppFlowExecutor().also {
                        executorReference = WeakReference(it)
                    }
                }
        }

    /**
     * A new AppStateProvider on every access, so the start flow use case and the refresh use case
     * each get their own.
     */
    private val appStateProvider: Provider<AppStateEvent?>
        get() = AppStateProvider()

    /**
     * Built fresh on each access. It is given provider objects rather than the executor and the
     * new-session use case themselves.
     */
    private val sessionObserver: APMSessionObserver
        get() = AppFlowSessionObserver(
            AppFlowExecutorProvider(),
            AppFlowNewSessionUseCaseProvider()
        )
    private val appFlowJsonMapper: Mapper<List<AppFlowCacheModel>?, JSONArray?>
        get() {
            return AppFlowJsonMapper()
        }

    /**
     * A new filler on each access. It combines a new app flow JSON mapper with the execution
     * traces mapper taken from ServiceLocator.
     */
    val appFlowAndExecutionTracesSessionJsonFiller: SessionFeatureJsonFiller
        get() {
            return SessionAppFlowAndExecutionTraceJsonFiller(
                appFlowJsonMapper,
                ServiceLocator.getExecutionTracesMapper()
            )

        }

    /**
     * Null unless both the configuration provider and the handler can be obtained. Each successful
     * call builds a new AppFlowSessionModelFiller.
     */
    val sessionModelFiller: SessionModelFiller?
        get() {
            // Each getter is read once into a local, so the null check and the constructor see the
            // same instances even if a weak reference is cleared in between.
            val configurationProvider = configurationProvider
            val handler = handler

            return if (configurationProvider != null && handler != null) AppFlowSessionModelFiller(
                handler,
                configurationProvider
            )
            else null
        }

    /**
     * A new listener on every access. The foreground and background use cases arrive as providers,
     * but the executor is resolved, and possibly created, right here.
     */
    internal val appFlowAppStateEventListener: AppStateEventListener
        get() {
            return AppFlowAppStateEventListener(
                AppFlowForegroundUseCaseProvider(),
                AppFlowBackgroundUseCaseProvider(),
                appFlowExecutor,
            )
        }

    /**
     * Returns null when the handler or the configuration provider is unavailable. Nothing is
     * cached then, so a later call can succeed once both exist.
     */
    internal fun getNewSessionUseCase(): UseCase<Pair<Session, Session?>, Unit>? {
        return newSessionUseCaseReference?.get() ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            newSessionUseCaseReference?.get() ?: createNewSessionUseCase()?.also {
                newSessionUseCaseReference = WeakReference(it)
            }
        }
    }

    /**
     * Same double-checked, weakly cached pattern. The start flow use case needs the handler and a
     * configuration validator, and the validator in turn needs the configuration provider.
     */
    internal fun getStartFlowUseCase(): UseCase<TimeCaptureBoundModel<String>, Unit>? {
        return startFlowUseCaseReference?.get() ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            startFlowUseCaseReference?.get() ?: createStartFlowUseCase()?.also {
                startFlowUseCaseReference = WeakReference(it)
            }
        }
    }

    internal fun getAddAttributeUseCase(): UseCase<TimeCaptureBoundModel<AppFlowAttribute>, Unit>? {
        return addAttributeUseCaseReference?.get() ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            addAttributeUseCaseReference?.get() ?: createAddAttributeUseCase()?.also {
                addAttributeUseCaseReference = WeakReference(it)
            }
        }
    }

    internal fun getEndFlowUseCase(): UseCase<TimeCaptureBoundModel<String>, Unit>? {
        return endFlowUseCaseReference?.get() ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            endFlowUseCaseReference?.get() ?: createEndFlowUseCase()?.also {
                endFlowUseCaseReference = WeakReference(it)
            }
        }
    }

    /**
     * Not cached: each call wraps the current configuration provider in a new
     * AppFlowConfigurationHandler, or returns null when there is none.
     */
    fun getConfigurationHandler(): ConfigurationHandler? = configurationProvider?.let {
        AppFlowConfigurationHandler(
            configurationProvider = it
        )
    }

    internal val disableUseCase: UseCase<Unit, Unit>?
        get() {
            return disabledUseCaseReference?.get() ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                disabledUseCaseReference?.get() ?: createDisabledUseCase()?.also {
                    disabledUseCaseReference = WeakReference(it)
                }
            }
        }

    val appFLowAppLaunchUseCase: UseCase<Unit, Unit>?
        get() {
            return appFLowAppLaunchUseCaseReference?.get() ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                appFLowAppLaunchUseCaseReference?.get() ?: createAppFlowAppLaunchUseCase()?.also {
                    appFLowAppLaunchUseCaseReference = WeakReference(it)
                }
            }
        }

    /**
     * Every handler and use case depends on this value. It is null only while ServiceLocator has
     * no preference property factory.
     */
    val configurationProvider: AppFlowConfigurationProvider?
        get() {
            return _configurationProvider ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                _configurationProvider ?: createAppFloConfigurationProvider()?.also {
                    _configurationProvider = it
                }
            }
        }

    internal val appFlowForegroundUseCase: UseCase<Pair<AppStateEvent.ForegroundAppStateEvent, AppStateEvent.BackgroundAppStateEvent?>, Unit>?
        get() {
            return foregroundUseCaseReference?.get() ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                foregroundUseCaseReference?.get() ?: createForegroundUseCase()?.also {
                    foregroundUseCaseReference = WeakReference(it)
                }
            }
        }

    internal val appFlowBackgroundUseCase: UseCase<Unit, Unit>?
        get() {
            return backgroundUseCaseReference?.get() ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                backgroundUseCaseReference?.get() ?: createBackGroundUseCase()?.also {
                    backgroundUseCaseReference = WeakReference(it)
                }
            }
        }

    /**
     * Built from the app flow executor and the handler, and null when the handler is null. It goes
     * into the new-session use case even when null.
     */
    internal val appFlowApmSessionReadinessHandler: APMSessionReadinessHandler?
        get() {
            return appFlowApmSessionReadinessHandlerReference?.get() ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                appFlowApmSessionReadinessHandlerReference?.get() ?: createAppFlowApmSessionReadinessHandler()?.also {
                    appFlowApmSessionReadinessHandlerReference = WeakReference(it)
                }
            }
        }

    /**
     * The handler argument is used only when nothing live is cached. A cached instance is returned
     * as is, keeping whatever handler it was built with. The result is never null because creation
     * needs only the handler, which each caller has already null-checked.
     */
    private fun getRefreshBackgroundUseCase(handler: AppFlowHandler): UseCase<Long, Boolean?> {
        return refreshBackgroundFlowUseCaseReference?.get() ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            refreshBackgroundFlowUseCaseReference?.get() ?: createRefreshBackgroundFlowUseCase(handler).also {
                refreshBackgroundFlowUseCaseReference = WeakReference(it)
            }
        }
    }

    /**
     * A new sanitizer on each access, wrapping a name sanitizer built with the APM logger.
     */
    private val flowAttributeSanitizer: Sanitizer<AppFlowAttribute>
        get() = AppFlowAttributeSanitizer(AppFlowNameSanitizer(ServiceLocator.getApmLogger()))

    /**
     * A new validator on each access, combining a name validator with the APM logger.
     */
    private val flowAttributeValidator: Validator<AppFlowAttribute>
        get() = AppFlowAttributeValidator(
            AppFlowNameValidator(ServiceLocator.getApmLogger()),
            ServiceLocator.getApmLogger()
        )

    /**
     * Null when ServiceLocator has no database manager, and then the handler cannot be built
     * either.
     */
    val cacheHandler: AppFlowCacheHandler?
        get() {
            return cacheHandlerReference?.get() ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                cacheHandlerReference?.get() ?: createAppFlowCacheHandler()?.also {
                    cacheHandlerReference = WeakReference(it)
                }
            }
        }

    /**
     * Needs the configuration provider, the cache handler and the session metadata cache handler.
     * These nested getters take the shared lock while it may already be held, for example inside
     * this block through cacheHandler. JVM monitors are reentrant, so a thread does not block on a
     * lock it already owns.
     */
    val handler: AppFlowHandler?
        get() {
           return handlerReference?.get() ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                handlerReference?.get() ?: createAppFlowHandler()?.also {
                    handlerReference = WeakReference(it)
                }
            }
        }

    /**
     * Only the handler and the configuration provider decide whether a use case is built. The
     * readiness handler and the APM v3 session sync notifier are passed as obtained, even if null.
     */
    private fun createNewSessionUseCase(): UseCase<Pair<Session, Session?>, Unit>? {
        val handler = handler ?: return null
        val configurationProvider = configurationProvider ?: return null

        return AppFlowNewSessionUseCase(
            appFlowHandler = handler,
            configurations = configurationProvider,
            appFlowSessionReadinessHandler = appFlowApmSessionReadinessHandler,
            apmV3SessionSyncNotifier = ServiceLocator.getAPMV3SessionSyncNotifier()
        )
    }

    /**
     * Example: if the handler exists but the configuration provider is null,
     * getFlowConfigurationValidator returns null. This method then returns null and
     * getStartFlowUseCase caches nothing.
     */
    private fun createStartFlowUseCase(): UseCase<TimeCaptureBoundModel<String>, Unit>? {
        val handler = handler ?: return null
        val configurationValidator = getFlowConfigurationValidator("startFlow") ?: return null

        return StartAppFlowUseCase(
            handler = handler,
            configurationsValidator = configurationValidator,
            flowNameValidator = flowNameValidator,
            flowNameSanitizer = flowNameSanitizer,
            appStateProvider = appStateProvider,
            logger = ServiceLocator.getApmLogger(),
            refreshBackgroundFlowUseCase = getRefreshBackgroundUseCase(handler)
        )
    }

    /**
     * A new name sanitizer on each access, so the start and end use cases never share one.
     */
    private val flowNameSanitizer: Sanitizer<String?>
        get() {
            return AppFlowNameSanitizer(ServiceLocator.getApmLogger())
        }

    /**
     * Same inputs as the start use case except the app state provider. Its validator carries the
     * API name endFlow.
     */
    private fun createEndFlowUseCase(): UseCase<TimeCaptureBoundModel<String>, Unit>? {
        val handler = handler ?: return null
        val configurationValidator = getFlowConfigurationValidator("endFlow") ?: return null
        return EndAppFlowUseCase(
            handler = handler,
            logger = ServiceLocator.getApmLogger(),
            configurationsValidator = configurationValidator,
            flowNameValidator = flowNameValidator,
            flowNameSanitizer = flowNameSanitizer,
            refreshBackgroundFlowUseCase = getRefreshBackgroundUseCase(handler)
        )
    }

    /**
     * Not cached: each use case gets a new ConfigurationsValidator tagged with the calling API
     * name. It is null when the configuration provider is missing.
     */
    private fun getFlowConfigurationValidator(apiName: String): Validator<Unit>? {
        val configurationProvider = configurationProvider ?: return null
        return ConfigurationsValidator(
            apiName = apiName,
            apmConfigurations = ServiceLocator.getApmConfigurationProvider(),
            appFLowConfigurations = configurationProvider,
            logger = ServiceLocator.getApmLogger()
        )
    }

    /**
     * All three values must be non-null or nothing is built. The configuration provider is needed
     * twice, once inside the attribute configuration validator and once passed to the use case
     * directly.
     */
    private fun createAddAttributeUseCase(): UseCase<TimeCaptureBoundModel<AppFlowAttribute>, Unit>? {
        val handler = handler ?: return null
        val configurationValidator = flowAttributeConfigurationValidator ?: return null
        val configurationProvider = configurationProvider ?: return null

        return SetFlowAttributeUseCase(
            handler = handler,
            logger = ServiceLocator.getApmLogger(),
            configurationsValidator = configurationValidator,
            attributeValidator = flowAttributeValidator,
            attributeSanitizer = flowAttributeSanitizer,
            appFlowConfigurations = configurationProvider,
            refreshBackgroundFlowUseCase = getRefreshBackgroundUseCase(handler)
        )
    }

    /**
     * Like getFlowConfigurationValidator, but builds an AppFlowAttributeConfigurationValidator
     * with the fixed API name setFlowAttribute. A new one is built on each access.
     */
    private val flowAttributeConfigurationValidator: Validator<Unit>?
        get() {
            val configurationProvider = configurationProvider ?: return null
            return AppFlowAttributeConfigurationValidator(
                apiName = "setFlowAttribute",
                apmConfigurations = ServiceLocator.getApmConfigurationProvider(),
                appFLowConfigurations = configurationProvider,
                logger = ServiceLocator.getApmLogger()
            )
        }

    /**
     * A new name validator on each access. The start and end use cases each receive their own.
     */
    private val flowNameValidator: Validator<String?>
        get() {
            return AppFlowNameValidator(ServiceLocator.getApmLogger())
        }

    /**
     * The disabled use case and the launch use case below need only the handler.
     */
    private fun createDisabledUseCase(): UseCase<Unit, Unit>? {
        val handler = handler ?: return null

        return DisabledUseCase(
            handler = handler
        )
    }

    private fun createAppFlowAppLaunchUseCase(): UseCase<Unit, Unit>? {
        val handler = handler ?: return null

        return AppFLowAppLaunchUseCase(
            handler = handler
        )
    }

    /**
     * The foreground and background use cases both need the handler and the configuration
     * provider, and return null without either.
     */
    private fun createForegroundUseCase(): UseCase<Pair<AppStateEvent.ForegroundAppStateEvent, AppStateEvent.BackgroundAppStateEvent?>, Unit>? {
        val handler = handler ?: return null
        val configurationProvider = configurationProvider ?: return null
        return AppFlowForegroundUseCase(
            handler = handler,
            configurationProvider = configurationProvider
        )
    }

    private fun createBackGroundUseCase(): UseCase<Unit, Unit>? {
        val apmHandler = handler ?: return null
        val configurationProvider = configurationProvider ?: return null

        return AppFlowBackgroundUseCase(
            handler = apmHandler,
            configurationProvider = configurationProvider
        )
    }

    /**
     * Reading appFlowExecutor here may create the executor as a side effect of building the
     * readiness handler.
     */
    private fun createAppFlowApmSessionReadinessHandler(): APMSessionReadinessHandler? {
        return handler?.let { AppFlowSessionReadinessHandler(appFlowExecutor, it) }
    }

    /**
     * Never null. Each call builds a new instance, and caching is left to
     * getRefreshBackgroundUseCase.
     */
    private fun createRefreshBackgroundFlowUseCase(handler: AppFlowHandler): UseCase<Long, Boolean?> {
        return RefreshBackgroundFlowUseCase(
            appStateProvider = appStateProvider,
            handler = handler
        )
    }

    private fun createAppFlowExecutor(): ExecutorService {
        return OrderedExecutor(
            "app_flow_executor",
            PoolProvider.getInstance().orderedExecutor
        )
    }

    /**
     * Null when there is no database manager. The content values mappers and the cursor parser are
     * built fresh for each cache handler.
     */
    private fun createAppFlowCacheHandler(): AppFlowCacheHandler? {
        return ServiceLocator.getDatabaseManager()?.let { databaseManager ->
            AppFlowCacheHandlerImpl(
                databaseManager = databaseManager,
                logger = ServiceLocator.getApmLogger(),
                appFlowContentValuesMapper = AppFlowContentValuesMapper(),
                attributeContentValuesMapper = AppFlowAttributeContentValuesMapper(),
                parser = AppFlowCursorParser()
            )
        }
    }

    /**
     * Returns null at the first missing dependency, in the order configuration provider, cache
     * handler, session metadata cache handler. The session handler, launch id provider and logger
     * are passed as ServiceLocator returns them, without checks.
     */
    private fun createAppFlowHandler(): AppFlowHandler? {
        val configurationProvider = configurationProvider ?: return null
        val cacheHandler = cacheHandler ?: return null
        val sessionMetaDataCacheHandler = ServiceLocator.getSessionMetaDataCacheHandler() ?: return null
        val sessionHandler = ServiceLocator.getSessionHandler()

        return AppFlowHandlerImpl(
            cacheHandler = cacheHandler,
            sessionMetaDataCacheHandler = sessionMetaDataCacheHandler,
            sessionHandler = sessionHandler,
            configurations = configurationProvider,
            logger = ServiceLocator.getApmLogger(),
            appLaunchIdProvider = ServiceLocator.getAppLaunchIdProvider()
        )
    }

    /**
     * Only the configuration provider is required. Use cases, the readiness handler, the state
     * listener and the executor are handed over as providers, so the manager can be created while
     * the handler is still unavailable. The session observer is built here for this manager.
     */
    private fun createAppFlowManager(): AppFlowManagerImpl? {
        val configurationProvider = configurationProvider ?: return null
        return AppFlowManagerImpl(
            startAppFlowUseCaseProvider = StartFlowUseCaseProvider(),
            endAppFlowUseCaseProvider = EndFlowUseCaseProvider(),
            setFlowAttributeUseCaseProvider = SetFlowAttributeUseCaseProvider(),
            appFlowDisabledUseCaseProvider = DisableUseCaseProvider(),
            appFlowAppLaunchUseCaseProvider = AppFlowAppLaunchUseCaseProvider(),
            appFlowConfigurationProvider = configurationProvider,
            sessionObserver = sessionObserver,
            appFlowAppStateEventListenerProvider = AppFlowAppStateEventListenerProvider(),
            appStateEventDispatcher = ServiceLocator.getAppStateEventDispatcher(),
            appFlowApmSessionReadinessHandlerProvider = AppFlowApmSessionReadinessHandlerProvider(),
            apmSessionLazyDataProvider = ServiceLocator.getAPMSessionLazyDataProvider(),
            executorProvider = AppFlowExecutorProvider()
        )
    }

    /**
     * Returns null only when the preference property factory is missing. The APM configuration
     * provider and the limit constraint applier are passed without checks.
     */
    private fun createAppFloConfigurationProvider(): AppFlowConfigurationProvider? {
        val apmPreferencePropertyFactory = ServiceLocator.getAPMPreferencePropertyFactory() ?: return null

        return AppFlowConfigurationProviderImpl(
            apmConfigurationProvider = ServiceLocator.getApmConfigurationProvider(),
            limitApplier = ServiceLocator.getLimitConstraintApplier(),
            preferencePropertyFactory = apmPreferencePropertyFactory
        )
    }
}
