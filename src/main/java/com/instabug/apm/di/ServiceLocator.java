/*
 * Builds and hands out the APM module's handlers, mappers, executors and providers from static
 * factory methods, so callers never wire constructors themselves. Each getter follows one of three
 * patterns: it keeps one strong instance, it keeps a WeakReference that is rebuilt once the old
 * instance is collected, or it returns a new object on every call. All lazy state is guarded by
 * the ServiceLocator class monitor, either through synchronized static methods or through
 * double-checked locking on volatile fields. Many getters return null when a prerequisite is
 * missing, usually the Context, the SharedPreferences or the DatabaseManager, and leave their
 * field unset so a later call tries again. setContext supplies the Context that most of these
 * prerequisites start from, and reset drops a chosen subset of the strongly held instances.
 */
package com.instabug.apm.di;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.APMImplementation;
import com.instabug.apm.APMSessionDataController;
import com.instabug.apm.appStateDispacher.AppStateEventDispatcher;
import com.instabug.apm.cache.handler.applaunch.AppLaunchCacheHandler;
import com.instabug.apm.cache.handler.applaunch.AppLaunchCacheHandlerImpl;
import com.instabug.apm.cache.handler.executiontraces.DanglingExecutionTracesCacheHandler;
import com.instabug.apm.cache.handler.executiontraces.DanglingExecutionTracesCacheHandlerImpl;
import com.instabug.apm.cache.handler.executiontraces.ExecutionTracesCacheHandler;
import com.instabug.apm.cache.handler.executiontraces.ExecutionTracesCacheHandlerImpl;
import com.instabug.apm.cache.handler.executiontraces.ExecutionTracesMigrationHandler;
import com.instabug.apm.cache.handler.executiontraces.ExecutionTracesMigrationHandlerImpl;
import com.instabug.apm.cache.handler.experiment.ExperimentCacheHandler;
import com.instabug.apm.cache.handler.experiment.ExperimentCacheHandlerImpl;
import com.instabug.apm.cache.handler.experiment.mapping.ExperimentsCacheTwoWayMapper;
import com.instabug.apm.cache.handler.fragments.FragmentSpansCacheHandler;
import com.instabug.apm.cache.handler.fragments.FragmentSpansCacheHandlerImpl;
import com.instabug.apm.cache.handler.fragments.FragmentSpansEventsCacheHandler;
import com.instabug.apm.cache.handler.fragments.FragmentSpansEventsCacheHandlerImpl;
import com.instabug.apm.cache.handler.networklog.DanglingNetworkLogCacheHandler;
import com.instabug.apm.cache.handler.networklog.DanglingNetworkLogCacheHandlerImpl;
import com.instabug.apm.cache.handler.networklog.NetworkLogCacheHandler;
import com.instabug.apm.cache.handler.networklog.NetworkLogCacheHandlerImpl;
import com.instabug.apm.cache.handler.networklog.NetworkLogMigrationHandler;
import com.instabug.apm.cache.handler.networklog.NetworkLogMigrationHandlerImpl;
import com.instabug.apm.cache.handler.session.SessionCacheHandlerImpl;
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler;
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandlerImpl;
import com.instabug.apm.cache.handler.uitrace.UiLoadingMetricCacheHandler;
import com.instabug.apm.cache.handler.uitrace.UiLoadingMetricCacheHandlerImpl;
import com.instabug.apm.cache.handler.uitrace.UiTraceCacheHandler;
import com.instabug.apm.cache.handler.uitrace.UiTraceCacheHandlerImpl;
import com.instabug.apm.cache.model.ExecutionTraceCacheModel;
import com.instabug.apm.common.concurrent.OrderedExecutor;
import com.instabug.apm.configuration.APMConfigurationHandler;
import com.instabug.apm.configuration.APMConfigurationHandlerImpl;
import com.instabug.apm.configuration.APMConfigurationProvider;
import com.instabug.apm.configuration.APMConfigurationProviderImpl;
import com.instabug.apm.configuration.APMPerSessionConfigurationProvider;
import com.instabug.apm.configuration.APMPerSessionConfigurationProviderImpl;
import com.instabug.apm.configuration.APMPreferencePropertyFactory;
import com.instabug.apm.configuration.APMPreferencePropertyFactoryImpl;
import com.instabug.apm.configuration.APMStateProvider;
import com.instabug.apm.configuration.ConfigurationHandler;
import com.instabug.apm.configuration.ReadOnceAPMPreferencePropertyFactoryImpl;
import com.instabug.apm.fragment.FragmentLifecycleEventListener;
import com.instabug.apm.fragment.FragmentLifecycleEventListenerImpl;
import com.instabug.apm.fragment.FragmentSpansHelper;
import com.instabug.apm.fragment.FragmentSpansHelperImpl;
import com.instabug.apm.handler.applaunch.AppLaunchesHandler;
import com.instabug.apm.handler.applaunch.AppLaunchesHandlerImpl;
import com.instabug.apm.handler.attributes.NetworkTraceAttributesHandler;
import com.instabug.apm.handler.attributes.NetworkTraceAttributesHandlerImpl;
import com.instabug.apm.handler.executiontraces.ExecutionTracesHandler;
import com.instabug.apm.handler.executiontraces.ExecutionTracesHandlerImpl;
import com.instabug.apm.handler.experiment.ExperimentHandler;
import com.instabug.apm.handler.experiment.ExperimentHandlerImpl;
import com.instabug.apm.handler.fragment.FragmentSpansHandler;
import com.instabug.apm.handler.fragment.FragmentSpansHandlerImpl;
import com.instabug.apm.handler.networklog.NetworkLogHandler;
import com.instabug.apm.handler.networklog.NetworkLogHandlerImpl;
import com.instabug.apm.handler.session.SessionHandler;
import com.instabug.apm.handler.session.SessionHandlerImpl;
import com.instabug.apm.handler.session.SessionObserverRegistry;
import com.instabug.apm.handler.session.SessionObserverRegistryImpl;
import com.instabug.apm.handler.uitrace.customuitraces.CustomUiTraceHandler;
import com.instabug.apm.handler.uitrace.customuitraces.CustomUiTraceHandlerImpl;
import com.instabug.apm.handler.uitrace.uiloading.ActivityEventToUiLoadingModelMapper;
import com.instabug.apm.handler.uitrace.uiloading.AdvancedActivityEventToUiLoadingModelMapper;
import com.instabug.apm.handler.uitrace.uiloading.DefaultActivityEventToUiLoadingModelMapper;
import com.instabug.apm.handler.uitrace.uiloading.UiLoadingMetricHandler;
import com.instabug.apm.handler.uitrace.uiloading.UiLoadingMetricHandlerImpl;
import com.instabug.apm.lifecycle.ActivityCallbacks;
import com.instabug.apm.lifecycle.AppLaunchDataRepository;
import com.instabug.apm.lifecycle.AppLaunchLifeCycleCallbacks;
import com.instabug.apm.lifecycle.AppLaunchLifeCycleCallbacksImpl;
import com.instabug.apm.lifecycle.AppLaunchModelFactory;
import com.instabug.apm.lifecycle.AppLaunchModelFactoryImpl;
import com.instabug.apm.logger.internal.Logger;
import com.instabug.apm.model.APMNetworkLog;
import com.instabug.apm.networking.handler.SyncManagerNetworkHandler;
import com.instabug.apm.networking.handler.SyncManagerNetworkHandlerImpl;
import com.instabug.apm.networking.mapping.applaunch.AppLaunchMapper;
import com.instabug.apm.networking.mapping.applaunch.AppLaunchMapperImpl;
import com.instabug.apm.networking.mapping.executiontraces.ExecutionTraceMapperImpl;
import com.instabug.apm.networking.mapping.experiment.ExperimentMapper;
import com.instabug.apm.networking.mapping.experiment.ExperimentMapperImpl;
import com.instabug.apm.networking.mapping.fragment_span.FragmentSpanMapper;
import com.instabug.apm.networking.mapping.fragment_span.FragmentSpanMapperImpl;
import com.instabug.apm.networking.mapping.networklog.APMNetworkLogMapper;
import com.instabug.apm.networking.mapping.networklog.APMNetworkLogMapperImpl;
import com.instabug.apm.networking.mapping.sessions.SessionFeatureJsonFiller;
import com.instabug.apm.networking.mapping.sessions.SessionMapper;
import com.instabug.apm.networking.mapping.sessions.SessionMapperImpl;
import com.instabug.apm.networking.mapping.sessions.SessionModelFiller;
import com.instabug.apm.networking.mapping.uiloading.UiLoadingMapper;
import com.instabug.apm.networking.mapping.uiloading.UiLoadingMapperImpl;
import com.instabug.apm.networking.mapping.uitrace.UiTraceMapper;
import com.instabug.apm.networking.mapping.uitrace.UiTraceMapperImpl;
import com.instabug.apm.networkinterception.NetworkLogToTraceMapper;
import com.instabug.apm.networkinterception.configuration.NetworkInterceptionConfigurationProvider;
import com.instabug.apm.networkinterception.configuration.NetworkInterceptionConfigurationProviderImpl;
import com.instabug.apm.networkinterception.external_network_trace.RandomUIntProvider;
import com.instabug.apm.networkinterception.external_network_trace.TimestampProviderSeconds;
import com.instabug.apm.networkinterception.external_network_trace.W3CExternalNetworkTraceIdFactory;
import com.instabug.apm.networkinterception.external_network_trace.W3CExternalNetworkTraceIdInfo;
import com.instabug.apm.networkinterception.external_network_trace.W3CFormatProvider;
import com.instabug.apm.networkinterception.map.ApmNetworkLogNetworkSnapshotMapper;
import com.instabug.apm.networkinterception.repository.NetworkInterceptionRepository;
import com.instabug.apm.networkinterception.repository.NetworkInterceptionRepositoryImpl;
import com.instabug.apm.networkinterception.sanitization.InstabugRequestSanitizerFactory;
import com.instabug.apm.networkinterception.sanitization.NetworkInterceptionSanitizerFactory;
import com.instabug.apm.networkinterception.sanitization.UserDefinedSanitizerFactory;
import com.instabug.apm.preferences.APMPrefPropertyKt;
import com.instabug.apm.sanitization.Sanitizer;
import com.instabug.apm.sync.APMSyncManager;
import com.instabug.apm.sync.APMSyncManagerImpl;
import com.instabug.apm.uitrace.UiTraceSessionFeatureJsonFiller;
import com.instabug.apm.uitrace.activitycallbacks.APMUiTraceActivityCallbacks;
import com.instabug.apm.uitrace.uihangs.FrameDropsCalculatorImpl;
import com.instabug.apm.util.ContextKtxKt;
import com.instabug.apm.util.debug.DebugUtils;
import com.instabug.apm.util.debug.DebugUtilsImpl;
import com.instabug.apm.util.device.APMDeviceStateProvider;
import com.instabug.apm.util.device.APMDeviceStateProviderImpl;
import com.instabug.apm.util.logging.APMLogPenaltyHandler;
import com.instabug.apm.util.powermanagement.BatteryLevelChangeBroadcast;
import com.instabug.apm.util.powermanagement.PowerSaveModeBroadcast;
import com.instabug.apm.v3_session_data_readiness.APMSessionLazyDataProvider;
import com.instabug.apm.v3_session_data_readiness.APMSessionReadinessManager;
import com.instabug.apm.v3_session_data_readiness.APMV3SessionSyncNotifier;
import com.instabug.apm.v3_session_data_readiness.APMV3SessionSyncNotifierImpl;
import com.instabug.apm.webview.vital.InstabugWebViewVitalJSInterface;
import com.instabug.apm.webview.vital.InstabugWebVitalsEventListener;
import com.instabug.apm.webview.webview_trace.WebViewCacheModelToJsonMapper;
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurationHandler;
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurationProvider;
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurationProviderImpl;
import com.instabug.apm.webview.webview_trace.flow.WebViewCompositeFlow;
import com.instabug.apm.webview.webview_trace.flow.WebViewEventFlow;
import com.instabug.apm.webview.webview_trace.flow.WebViewNewTraceFlow;
import com.instabug.apm.webview.webview_trace.flow.WebViewTimeThresholdFlow;
import com.instabug.apm.webview.webview_trace.flow.WebViewVitalCapturingFlow;
import com.instabug.apm.webview.webview_trace.handler.APMWebViewTraceCacheHandler;
import com.instabug.apm.webview.webview_trace.handler.APMWebViewTraceCacheHandlerImpl;
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceEventListener;
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceEventListenerImpl;
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceHandler;
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceHandlerImpl;
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceModelWrapper;
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceRepository;
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceRepositoryImpl;
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceVitalListenerFactory;
import com.instabug.apm.webview.webview_trace.manager.WebViewTraceManager;
import com.instabug.apm.webview.webview_trace.manager.WebViewTraceManagerImpl;
import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel;
import com.instabug.apm.webview.webview_trace.model.WebViewTraceModel;
import com.instabug.apm.webview.webview_trace.model.WebViewTraceModelToCacheModelMapper;
import com.instabug.apm.webview.webview_trace.model.WebViewVitalsToJsonStringMapper;
import com.instabug.apm.webview.webview_trace.util.WebViewSizeEventResolver;
import com.instabug.apm.webview.webview_trace.util.WebViewTraceUrlSanitizer;
import com.instabug.apm.webview.webview_trace.util.WebViewTraceUrlSanitizerImpl;
import com.instabug.library.AppLaunchIDProvider;
import com.instabug.library.Instabug;
import com.instabug.library.SpanIDProvider;
import com.instabug.library.core.eventbus.OnSessionCrashedEventBus;
import com.instabug.library.factory.ParameterizedFactory;
import com.instabug.library.internal.servicelocator.CoreServiceLocator;
import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.internal.utils.stability.handler.exception.ExceptionHandler;
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot;
import com.instabug.library.map.Mapper;
import com.instabug.library.map.TwoWayMapper;
import com.instabug.library.networkinterception.NetworkInterceptionServiceLocator;
import com.instabug.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider;
import com.instabug.library.networkv2.NetworkManager;
import com.instabug.library.networkv2.utils.IBGDomainProvider;
import com.instabug.library.sessionV3.providers.FeatureSessionDataController;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.util.DeviceStateProvider;
import com.instabug.library.util.LimitConstraintApplier;
import com.instabug.library.util.threading.PoolProvider;
import com.instabug.library.util.threading.PriorityThreadFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Service locator entry point
 */
public abstract class ServiceLocator {

    // region SyncManagerNetworkHandler
    private static WeakReference<SyncManagerNetworkHandler> syncManagerNetworkHandler;

    /**
     * The handler is held only weakly, so it lives as long as some caller keeps it. The local
     * variable holds a strong reference from the unbox through the return, so the value checked
     * for null is the value returned. On the first call, or after the weak reference was cleared,
     * a new SyncManagerNetworkHandlerImpl is built and wrapped again.
     */
    public static synchronized SyncManagerNetworkHandler getSyncManagerNetworkHandler() {
        SyncManagerNetworkHandler mSyncManagerNetworkHandler = unbox(syncManagerNetworkHandler);
        if (mSyncManagerNetworkHandler == null) {
            mSyncManagerNetworkHandler = new SyncManagerNetworkHandlerImpl();
            syncManagerNetworkHandler = new WeakReference<>(mSyncManagerNetworkHandler);
        }

        return mSyncManagerNetworkHandler;
    }
    //endregion

    //region SessionMetaDataCacheHandler
    private static WeakReference<SessionMetaDataCacheHandler> sessionMetaDataCacheHandler;

    /**
     * Lazily builds a SessionMetaDataCacheHandlerImpl held through a weak reference, rebuilt after
     * collection. The same handler is handed to the network log and execution trace migration
     * handlers, the experiment handler, and the fragment and WebView trace handlers built below,
     * so they share it while any of them keeps it.
     */
    public synchronized static SessionMetaDataCacheHandler getSessionMetaDataCacheHandler() {
        SessionMetaDataCacheHandler mSessionMetaDataCacheHandler = unbox(sessionMetaDataCacheHandler);

        if (mSessionMetaDataCacheHandler == null) {
            mSessionMetaDataCacheHandler = new SessionMetaDataCacheHandlerImpl();
            sessionMetaDataCacheHandler = new WeakReference<>(mSessionMetaDataCacheHandler);
        }

        return mSessionMetaDataCacheHandler;
    }
    //endregion

    // region Context

    private static Context appContext;

    /**
     * Exposes the monitor that every synchronized getter here locks on, and that every
     * double-checked block synchronizes on. Code elsewhere can hold this lock to make its own
     * steps atomic with the lazy creation done in this class.
     */
    public static Class<?> getServiceLocatorLock() {
        return ServiceLocator.class;
    }

    /**
     * Resolution order: a Context given to setContext wins. Otherwise the SDK application context
     * is used once Instabug.isBuilt() is true. Before either is available the result is null, and
     * that null makes getDatabaseManager, both broadcast receiver getters and
     * getAppWindowDeviceMetricProvider return null in turn.
     */
    @Nullable
    public static Context getContext() {
        synchronized (ServiceLocator.class) {
            if (appContext != null) {
                return appContext;
            } else if (Instabug.isBuilt()) {
                return Instabug.getApplicationContext();
            } else {
                return null;
            }
        }
    }
    // endregion

    // region Session Handler
    private static SessionHandler sessionHandler;

    /**
     * Built once and kept strongly; reset does not clear it. The ExceptionHandler and Logger are
     * created once here and given both to the SessionCacheHandlerImpl and to the
     * SessionHandlerImpl, so both objects report failures through the same handler instance. The
     * configuration and state arguments are the same APMConfigurationProviderImpl object seen
     * through two interfaces.
     */
    public static synchronized SessionHandler getSessionHandler() {
        if (sessionHandler == null) {
            ExceptionHandler exceptionHandler = getExceptionHandler();
            Logger logger = getApmLogger();
            sessionHandler =
                    new SessionHandlerImpl(
                            getApmConfigurationProvider(),
                            getApmStateProvider(),
                            new SessionCacheHandlerImpl(exceptionHandler, logger),
                            exceptionHandler,
                            logger);
        }

        return sessionHandler;
    }
    // endregion

    //region WebViewTraceCacheHandler


    @Nullable
    private static WeakReference<APMWebViewTraceCacheHandler> createWebViewTraceCacheHandlerWeakReference() {
        // Returns null instead of a reference to nothing when no DatabaseManager can be obtained.
        // getWebViewTraceCacheHandler then keeps its field null, so the next call retries once a
        // Context exists.
        DatabaseManager databaseManager = getDatabaseManager();
        if (databaseManager == null) {
            return null;
        }
        return new WeakReference<>(new APMWebViewTraceCacheHandlerImpl(databaseManager, getApmLogger()));
    }

    /**
     * No listener is built below Android 8.0 (API 26). Otherwise both a repository and a size
     * resolver are required, and either one being null makes the result null. Every call builds a
     * new listener with its own repository, JS interface and vital-listener factory. The
     * "WebViewExecutor" ordered executor id and PoolProvider's main-thread executor are shared
     * with the rest of the WebView code. The amount argument is passed through unchanged.
     */
    @Nullable
    public static WebViewTraceEventListener getWebViewTraceEventListener(Long amount) {
        if (DeviceStateProvider.getOSVersion() < Build.VERSION_CODES.O) {
            return null;
        }
        WebViewTraceRepository repository = getWebViewTraceRepository();
        WebViewSizeEventResolver webViewSizeEventResolver = getWebViewSizeEventResolver();
        if (repository == null || webViewSizeEventResolver == null) {
            return null;
        }
        return new WebViewTraceEventListenerImpl(
                amount,
                repository,
                webViewSizeEventResolver,
                getInstabugWebViewVitalJSInterface(),
                getWebViewTraceVitalListenerFactory(repository),
                getWebViewExecutor(),
                PoolProvider.getInstance().getMainThreadExecutor(),
                getWebViewTraceUrlSanitizer()
        );
    }

    /**
     * A new sanitizer on every call; nothing is cached.
     */
    private static WebViewTraceUrlSanitizer getWebViewTraceUrlSanitizer() {
        return new WebViewTraceUrlSanitizerImpl();
    }

    /**
     * The vital listener factory gets the same repository instance as the event listener it is
     * passed to, so vitals it captures land in that listener's repository. It also uses the same
     * "WebViewExecutor" id for its work.
     */
    private static ParameterizedFactory<InstabugWebVitalsEventListener, Long> getWebViewTraceVitalListenerFactory(final WebViewTraceRepository webViewTraceRepository) {
        return new WebViewTraceVitalListenerFactory(webViewTraceRepository, getWebViewExecutor());
    }

    public static InstabugWebViewVitalJSInterface getInstabugWebViewVitalJSInterface() {
        return new InstabugWebViewVitalJSInterface();
    }

    /**
     * Returned as a method reference, so every create call runs the full OS version check and
     * dependency lookup of getWebViewTraceEventListener and may yield null.
     */
    public static ParameterizedFactory<WebViewTraceEventListener, Long> getWebViewTraceEventListenerFactory() {
        return ServiceLocator::getWebViewTraceEventListener;
    }

    /**
     * Every call wraps a new OrderedExecutor, but all of them carry the id "WebViewExecutor" over
     * the one ordered executor from PoolProvider.
     */
    public static Executor getWebViewExecutor() {
        return ServiceLocator.getOrderedExecutor("WebViewExecutor");
    }

    /**
     * Returns null when the WebView trace configuration provider cannot be built, for example when
     * the APM SharedPreferences are unavailable. In that case the model wrapper provider below
     * also yields null.
     */
    public static WebViewEventFlow getWebViewTimeThresholdFLow() {
        WebViewTraceConfigurationProvider configurationProvider = getWebViewTraceConfigurationProvider();
        if (configurationProvider == null) {
            return null;
        }
        return new WebViewTimeThresholdFlow(configurationProvider);
    }

    public static WebViewEventFlow getWebViewVitalCapturingFlow() {
        return new WebViewVitalCapturingFlow();
    }

    public static WebViewEventFlow getWebViewNewTraceFlow() {
        return new WebViewNewTraceFlow();
    }

    /**
     * A new mapper from a metric-name-to-value map to a String on each call.
     */
    public static Mapper<Map<String, Double>, String> getWebViewVitalsToJsonStringMapper() {
        return WebViewVitalsToJsonStringMapper.create();
    }

    private static volatile WebViewTraceConfigurationProvider webViewTraceConfigurationProvider;

    /**
     * Double-checked locking. The volatile read outside the lock skips synchronization once the
     * field is set. The second check inside the lock stops two threads from each creating a
     * provider. When creation returns null, the field stays null and the next call tries again.
     */
    public static WebViewTraceConfigurationProvider getWebViewTraceConfigurationProvider() {
        if (webViewTraceConfigurationProvider == null) {
            synchronized (ServiceLocator.class) {
                if (webViewTraceConfigurationProvider == null) {
                    webViewTraceConfigurationProvider = createWebViewTraceConfigurationProvider();
                }
            }
        }
        return webViewTraceConfigurationProvider;
    }

    /**
     * The same double-checked pattern, over a weak reference, so the resolver is rebuilt after
     * collection. The creator returns null when there is no Context for display metrics or no
     * configuration provider, and that leaves the field null for a retry.
     */
    @Nullable
    public static WebViewSizeEventResolver getWebViewSizeEventResolver() {
        WebViewSizeEventResolver resolver = unbox(webViewSizeEventResolverWeakReference);
        if (resolver == null) {
            synchronized (ServiceLocator.class) {
                resolver = unbox(webViewSizeEventResolverWeakReference);
                if (resolver == null) {
                    webViewSizeEventResolverWeakReference = createWebViewSizeEventResolverWeakReference();
                    resolver = unbox(webViewSizeEventResolverWeakReference);
                }
            }
        }
        return resolver;
    }

    /**
     * A new cache mapper on each call, built around the vitals-to-String mapper so vitals are
     * stored as a string in the cache model.
     */
    public static Mapper<WebViewTraceModel, WebViewCacheModel> getWebViewTraceModelToCacheMapper() {
        return new WebViewTraceModelToCacheModelMapper(
                getWebViewVitalsToJsonStringMapper()
        );
    }

    /**
     * The provider builds a fresh set of flow objects on every get, so no two wrappers share flow
     * state. The list order is time threshold, new trace, then vitals capturing. The same vitals
     * flow instance is placed inside the composite and also passed to the wrapper as its own
     * argument, so the wrapper sees that flow's state. If the configuration provider is missing,
     * get returns null.
     */
    public static Provider<WebViewTraceModelWrapper> getWebViewTraceModelWrapperProvider() {
        return () -> {
            WebViewEventFlow timeThresholdFLow = getWebViewTimeThresholdFLow();
            if (timeThresholdFLow == null) {
                return null;
            }
            WebViewEventFlow vitalsEnabledFlow = getWebViewVitalCapturingFlow();
            ArrayList<WebViewEventFlow> innerFlows = new ArrayList<>();
            innerFlows.add(timeThresholdFLow);
            innerFlows.add(getWebViewNewTraceFlow());
            innerFlows.add(vitalsEnabledFlow);
            WebViewCompositeFlow compositeFlow = new WebViewCompositeFlow(innerFlows);
            return new WebViewTraceModelWrapper(compositeFlow, vitalsEnabledFlow);
        };
    }

    /**
     * Requires both the configuration provider and the weakly cached trace handler; if either is
     * missing the result is null. Every call creates a repository with its own new HashMap.
     * Listeners built by getWebViewTraceEventListener therefore each keep separate repository
     * state, while the handler behind them is shared.
     */
    public static WebViewTraceRepository getWebViewTraceRepository() {
        WebViewTraceConfigurationProvider configurationProvider = getWebViewTraceConfigurationProvider();
        WebViewTraceHandler handler = getWebViewTraceHandler();
        if (configurationProvider == null || handler == null) {
            return null;
        }
        return new WebViewTraceRepositoryImpl(
                configurationProvider,
                handler,
                getWebViewTraceModelWrapperProvider(),
                getWebViewTraceModelToCacheMapper(),
                new HashMap<>()
        );

    }

    /**
     * A new handler on each call around the shared WebView configuration provider; null when that
     * provider cannot be built.
     */
    public static ConfigurationHandler getWebViewTraceConfigurationHandler() {
        WebViewTraceConfigurationProvider webViewTraceConfigurationProvider = getWebViewTraceConfigurationProvider();
        if (webViewTraceConfigurationProvider == null) {
            return null;
        }
        return new WebViewTraceConfigurationHandler(webViewTraceConfigurationProvider);
    }

    /**
     * Double-checked lazy creation of the strongly held manager, whose volatile field is declared
     * further down. A null result from createWebViewTraceManager is not kept, so creation is
     * retried until its prerequisites exist.
     */
    public static WebViewTraceManager getWebViewTraceManager() {
        if (webViewTraceManager == null) {
            synchronized (ServiceLocator.class) {
                if (webViewTraceManager == null) {
                    webViewTraceManager = createWebViewTraceManager();
                }
            }
        }
        return webViewTraceManager;
    }

    //endregion

    // region ExecutionTraceCacheHandler

    private static ExecutionTracesCacheHandler executionTracesCacheHandler;

    /**
     * Kept strongly and cleared by reset, so the first call after reset builds a new instance.
     */
    public synchronized static ExecutionTracesCacheHandler getExecutionTracesCacheHandler() {
        if (executionTracesCacheHandler == null) {
            executionTracesCacheHandler = new ExecutionTracesCacheHandlerImpl();
        }
        return executionTracesCacheHandler;
    }

    private static DanglingExecutionTracesCacheHandler danglingExecutionTracesCacheHandler;

    /**
     * Built once with the DatabaseManager and logger available at the first call. reset does not
     * clear it.
     */
    public synchronized static DanglingExecutionTracesCacheHandler getDanglingExecutionTracesCacheHandler() {
        if (danglingExecutionTracesCacheHandler == null) {
            danglingExecutionTracesCacheHandler = new DanglingExecutionTracesCacheHandlerImpl(getDatabaseManager(), getApmLogger());
        }
        return danglingExecutionTracesCacheHandler;
    }

    /**
     * A new migration handler on every call. Its live and dangling cache handlers, configuration
     * provider and session metadata handler are the shared instances from this locator, and its
     * work goes to PoolProvider's sync executor.
     */
    @NonNull
    public static ExecutionTracesMigrationHandler getExecutionTracesMigrationHandler() {
        return new ExecutionTracesMigrationHandlerImpl(
                getExecutionTracesCacheHandler(),
                getDanglingExecutionTracesCacheHandler(),
                getApmConfigurationProvider(),
                PoolProvider.getSyncExecutor(),
                getSessionMetaDataCacheHandler());
    }

    // endregion

    // region ExecutionTraceMapper

    public synchronized static Mapper<List<ExecutionTraceCacheModel>, JSONArray> getExecutionTracesMapper() {
        // Delegates to ExecutionTraceMapperImpl.create on every call; this class caches no mapper
        // here.
        return ExecutionTraceMapperImpl.create();
    }

    // endregion


    // region SessionMapper
    private static WeakReference<SessionMapper> sessionMapper;

    /**
     * Weakly cached like the sync manager handler. The mapper receives a provider of session
     * feature JSON fillers rather than the fillers themselves, so the filler list is produced when
     * the provider is asked.
     */
    public synchronized static SessionMapper getSessionMapper() {
        SessionMapper mSessionMapper = unbox(sessionMapper);
        if (mSessionMapper == null) {
            mSessionMapper = new SessionMapperImpl(getSessionFeatureJsonFillersProvider());
            sessionMapper = new WeakReference<>(mSessionMapper);
        }
        return mSessionMapper;
    }
    //endregion

    //region ActivityCallbacks
    private static ActivityCallbacks activityCallbacks;

    /**
     * Created once with the first caller's context and isCrossPlatform flag. Later calls return
     * that instance and ignore their arguments. reset does not clear it.
     */
    public synchronized static ActivityCallbacks getActivityCallbacks(Context context, boolean isCrossPlatform) {
        if (activityCallbacks == null) {
            activityCallbacks = new ActivityCallbacks(context, isCrossPlatform);
        }
        return activityCallbacks;
    }
    //endregion

    public synchronized static ExecutionTracesHandler getExecutionTracesHandler() {
        // Kept strongly and cleared by reset; the field is declared just below.
        if (executionTracesHandler == null) {
            executionTracesHandler = new ExecutionTracesHandlerImpl();
        }
        return executionTracesHandler;
    }

    private static ExecutionTracesHandler executionTracesHandler;

    /**
     * Kept strongly and cleared by reset.
     */
    public synchronized static APMSyncManager getApmSyncManager() {
        if (apmSyncManager == null) {
            apmSyncManager = new APMSyncManagerImpl();
        }
        return apmSyncManager;
    }

    private static APMSyncManager apmSyncManager;

    private static Map<String, ThreadPoolExecutor> threadPoolExecutorMap;

    /**
     * Keeps one ThreadPoolExecutor per id, with one core thread, one maximum thread and an
     * unbounded LinkedBlockingQueue. Tasks for one id therefore run one at a time in submission
     * order, on a thread from PriorityThreadFactory at Thread.MAX_PRIORITY. The 30-minute
     * keep-alive applies only to threads above the core size, and there are none here. reset sets
     * the map to null, so a later call starts a new map and new executors.
     */
    public static synchronized Executor getSingleThreadPoolExecutor(String id) {
        if (threadPoolExecutorMap == null) {
            threadPoolExecutorMap = new ConcurrentHashMap<>();
        }
        if (threadPoolExecutorMap.get(id) == null) {
            ThreadPoolExecutor tpe = new ThreadPoolExecutor(1, 1, 30, TimeUnit.MINUTES, new LinkedBlockingQueue<>(), new PriorityThreadFactory(id, Thread.MAX_PRIORITY));
            threadPoolExecutorMap.put(id, tpe);
            return tpe;
        }
        return threadPoolExecutorMap.get(id);
    }

    /**
     * Unlike getSingleThreadPoolExecutor, this delegates to PoolProvider and keeps no state in
     * this class.
     */
    public static synchronized Executor getSingleThreadExecutor(String id) {
        return PoolProvider.getSingleThreadExecutor(id);
    }

    public static synchronized Executor getSyncThreadExecutor() {
        return PoolProvider.getSyncExecutor();
    }

    private static APMConfigurationHandler apmConfigurationHandler;

    /**
     * Built once from the shared APM configuration provider, the network interception
     * configuration provider, the SDK and APM configuration handler providers, and a new
     * APMImplementation. The interception provider argument is null when the APM SharedPreferences
     * were missing at that moment. reset does not clear this field.
     */
    public static synchronized APMConfigurationHandler getApmConfigurationHandler() {
        if (apmConfigurationHandler == null) {
            apmConfigurationHandler =
                    new APMConfigurationHandlerImpl(
                            getApmConfigurationProvider(),
                            getNetworkInterceptionConfigurationProvider(),
                            getSDKConfigurationHandlersProvider(),
                            getAPMConfigurationHandlersProvider(),
                            getApmImplementation()
                    );
        }
        return apmConfigurationHandler;
    }

    // region Device state brodcast receivers
    private static BatteryLevelChangeBroadcast batteryLevelChangeBroadcastReceiver;

    /**
     * Needs a Context. Without one the field stays null and null is returned, and that also stops
     * getCustomUiTraceHandler from building until a context is available.
     */
    public static synchronized BatteryLevelChangeBroadcast getBatteryBroadcastReceiver() {
        if (batteryLevelChangeBroadcastReceiver == null) {
            Context context = getContext();
            if (context != null) {
                batteryLevelChangeBroadcastReceiver =
                        new BatteryLevelChangeBroadcast(context);
            }
        }
        return batteryLevelChangeBroadcastReceiver;
    }

    private static PowerSaveModeBroadcast powerSaveModeBroadcastReceiver;

    /**
     * Same rule as the battery receiver: it is built only once getContext returns non-null, and it
     * is then kept for the life of the process.
     */
    public static synchronized PowerSaveModeBroadcast getPowerSaveModeBroadcastReceiver() {
        if (powerSaveModeBroadcastReceiver == null) {
            Context context = getContext();
            if (context != null) {
                powerSaveModeBroadcastReceiver =
                        new PowerSaveModeBroadcast(context);
            }
        }
        return powerSaveModeBroadcastReceiver;
    }
    //endregion

    public static Sanitizer<APMNetworkLog> getNetworkInterceptionSanitizer(int platform) {
        // Builds a new sanitizer on every call. It combines the Instabug request factory, which
        // uses the interception configuration and IBGDomainProvider, with the user-defined
        // factory. It then asks the combined factory for the sanitizer matching
        // platform. Both inner factories are rebuilt each time, but they read the shared
        // providers and repository.
        return new NetworkInterceptionSanitizerFactory(
                getInstabugSanitizerFactory(),
                getUserDefinedSanitizerFactory()
        ).create(platform);
    }

    /**
     * Wires the log-to-NetworkLogSnapshot mapper, the shared configuration provider, the shared
     * interception repository and a new logger into a fresh factory.
     */
    private static UserDefinedSanitizerFactory getUserDefinedSanitizerFactory() {
        return new UserDefinedSanitizerFactory(
                    getAPMNetworkLogNetworkLogSnapshotMapper(),
                    getApmConfigurationProvider(),
                    getNetworkInterceptionRepository(),
                    getApmLogger()
            );
    }

    /**
     * The interception configuration provider passed here may be null when the APM
     * SharedPreferences are unavailable.
     */
    private static InstabugRequestSanitizerFactory getInstabugSanitizerFactory() {
        return new InstabugRequestSanitizerFactory(
                    getNetworkInterceptionConfigurationProvider(),
                    IBGDomainProvider.INSTANCE
            );
    }


    // region workers
    public static void postNetworkLoggingTask(Runnable task) {
        // All network logging tasks are posted under the one fixed key
        // "network_log_thread_executor" through PoolProvider's ordered IO posting.
        PoolProvider.postOrderedIOTask("network_log_thread_executor", task);
    }

    /**
     * Returns PoolProvider's shared background executor; nothing is created here.
     */
    public static Executor getIOExecutor() {
        return PoolProvider.getInstance().getBackgroundExecutor();
    }

    /**
     * Returns a new wrapper on each call. Callers that pass the same id share a key over
     * PoolProvider's one ordered executor, which is how the WebView code, the fragment code and
     * the app state dispatcher each keep their own id.
     */
    public static Executor getOrderedExecutor(String id) {
        return new OrderedExecutor(id, PoolProvider.getInstance().getOrderedExecutor());
    }
    //endregion

    // region AppStateEventDispatcher
    private static volatile AppStateEventDispatcher appStateEventDispatcher;

    /**
     * Double-checked creation of one dispatcher, fixed at creation to the ordered executor id
     * "app_state_dispatcher_executor".
     */
    public static AppStateEventDispatcher getAppStateEventDispatcher() {
        if (appStateEventDispatcher == null) {
            synchronized (ServiceLocator.class) {
                if (appStateEventDispatcher == null) {
                    appStateEventDispatcher = new AppStateEventDispatcher(
                            getOrderedExecutor("app_state_dispatcher_executor")
                    );
                }
            }
        }
        return appStateEventDispatcher;
    }
    //endregion

    // region limit constraint applier
    public static LimitConstraintApplier getLimitConstraintApplier() {
        // Delegates to the core service locator, so the APM and WebView configuration providers
        // use the same applier as the core SDK.
        return CoreServiceLocator.getLimitConstraintApplier();
    }
    //endregion

    // region APM Networking
    public static APMNetworkLogMapper getNetworkLogMapper() {
        return new APMNetworkLogMapperImpl();
    }

    public static NetworkLogToTraceMapper getNetworkLogToTraceMapper() {
        return new NetworkLogToTraceMapper();
    }

    /**
     * A new NetworkManager on every call.
     */
    public static NetworkManager getNetworkManager() {
        return new NetworkManager();
    }

    //endregion

    // region configurations
    public static IBGNetworkInterceptionConfigurationProvider getCoreNetworkInterceptionConfigurationProvider() {
        // Comes from the core network interception locator and is passed into the APM
        // configuration provider at its creation.
        return NetworkInterceptionServiceLocator.getConfigurationProvider();
    }

    private static APMConfigurationProviderImpl apmConfigurationProvider = null;

    /**
     * One concrete instance backs both the APMConfigurationProvider and APMStateProvider views.
     * The method is private so callers only see the interfaces. reset does not clear it, so
     * configuration state survives reset.
     */
    private static synchronized APMConfigurationProviderImpl getApmConfigurationProviderImpl() {
        if (apmConfigurationProvider == null) {
            apmConfigurationProvider = new APMConfigurationProviderImpl(
                    getLimitConstraintApplier(),
                    getCoreNetworkInterceptionConfigurationProvider()
            );
        }
        return apmConfigurationProvider;
    }

    public static APMConfigurationProvider getApmConfigurationProvider() {
        return getApmConfigurationProviderImpl();
    }

    /**
     * Returns the same object as getApmConfigurationProvider, so state reads and configuration
     * reads go through one shared instance.
     */
    public static APMStateProvider getApmStateProvider() {
        return getApmConfigurationProviderImpl();
    }

    private static NetworkInterceptionConfigurationProvider networkInterceptionConfigurationProvider = null;

    /**
     * Requires the configuration provider and a preference property factory, and the factory in
     * turn needs the APM SharedPreferences. A null result is not stored, so the next call tries
     * again. The IsCurrentPlatformCpProvider is built fresh at that single creation.
     */
    public static synchronized NetworkInterceptionConfigurationProvider getNetworkInterceptionConfigurationProvider() {
        if (networkInterceptionConfigurationProvider == null) {
            APMConfigurationProvider apmConfigurationProvider = getApmConfigurationProvider();
            APMPreferencePropertyFactory apmPreferencePropertyFactory = getAPMPreferencePropertyFactory();
            if (apmPreferencePropertyFactory == null || apmConfigurationProvider == null) {
                return null;
            }
            networkInterceptionConfigurationProvider = new NetworkInterceptionConfigurationProviderImpl(
                    apmConfigurationProvider,
                    apmPreferencePropertyFactory,
                    new IsCurrentPlatformCpProvider()
            );
        }
        return networkInterceptionConfigurationProvider;
    }

    /**
     * A new APMImplementation on every call, each with its own logger.
     */
    public static APMImplementation getApmImplementation() {
        return new APMImplementation(getApmLogger());
    }

    /**
     * A new Logger on every call, each reading the one shared configuration provider. The many
     * loggers handed out here are distinct objects over the same configuration.
     */
    public static Logger getApmLogger() {
        return new Logger(getApmConfigurationProvider());
    }

    public static APMPerSessionConfigurationProvider getApmPerSessionConfigurationProvider() {
        return new APMPerSessionConfigurationProviderImpl();
    }

    /**
     * A new ExceptionHandler on every call; its penalty logs through a fresh APM logger.
     */
    public static ExceptionHandler getExceptionHandler() {
        return new ExceptionHandler().withPenalty(new APMLogPenaltyHandler(getApmLogger()));
    }

    /**
     * Delegates to the preference helper and can yield null, which every preference-based factory
     * below checks.
     */
    public synchronized static SharedPreferences getSharedPreferences() {
        return APMPrefPropertyKt.getApmPreferences();
    }

    /**
     * A new factory on every call, or null without SharedPreferences. That null passes on to the
     * network interception and WebView trace configuration providers, which then also return null
     * and retry later.
     */
    public static APMPreferencePropertyFactory getAPMPreferencePropertyFactory() {
        SharedPreferences sharedPref = getSharedPreferences();
        if (sharedPref == null) {
            return null;
        }
        return new APMPreferencePropertyFactoryImpl(sharedPref);
    }

    /**
     * Same precondition as getAPMPreferencePropertyFactory, but it returns the read-once factory
     * implementation.
     */
    public static APMPreferencePropertyFactory getReadOnceAPMPreferencePropertyFactory() {
        SharedPreferences sharedPref = getSharedPreferences();
        if (sharedPref == null) {
            return null;
        }
        return new ReadOnceAPMPreferencePropertyFactoryImpl(sharedPref);
    }

    /**
     * Captures the Context found at call time. The returned provider reads display metrics on
     * every get, so it reports them as they are when asked, not as they were at creation. Without
     * a Context the result is null.
     */
    public static Provider<DisplayMetrics> getAppWindowDeviceMetricProvider() {
        Context context = getContext();
        if (context != null) {
            return () -> DeviceStateProvider.getDisplayMetrics(context);
        }
        return null;
    }

    // endregion

    // region DeviceStateProvider
    public static APMDeviceStateProvider getDeviceStateProvider() {
        // A new device state provider on every call.
        return new APMDeviceStateProviderImpl();
    }
    // endregion

    // region NetworkLogHandler
    public static NetworkLogHandler getNetworkLogHandler() {
        // A new network log handler on every call.
        return new NetworkLogHandlerImpl();
    }
    // endregion

    // region Database Handlers
    public static NetworkLogCacheHandler getNetworkLogCacheHandler() {
        // A new cache handler on each call, each with its own new DatabaseProvider.
        return new NetworkLogCacheHandlerImpl(new DatabaseProvider());
    }

    /**
     * Also builds a new DatabaseProvider on every call, separate from the one in
     * getNetworkLogCacheHandler.
     */
    public static DanglingNetworkLogCacheHandler getDanglingNetworkLogCacheHandler() {
        return new DanglingNetworkLogCacheHandlerImpl(new DatabaseProvider());
    }

    private static WeakReference<DatabaseManager> databaseManager;

    /**
     * Returns the weakly cached DatabaseManager while it is still reachable. Otherwise it needs a
     * Context before calling DatabaseManager.getInstance. Any exception from that call is logged
     * with its message and turned into null. Callers therefore see null both when no context
     * exists yet and when the lookup failed.
     */
    public static synchronized DatabaseManager getDatabaseManager() {
        if (databaseManager != null && databaseManager.get() != null) {
            return databaseManager.get();
        } else if (getContext() != null) {
            try {
                databaseManager = new WeakReference<>(DatabaseManager.getInstance());
                return databaseManager.get();
            } catch (Exception e) {
                getApmLogger().e("Error while getting database manager: " + e.getMessage());
                return null;
            }
        }
        return null;
    }
    // endregion

    // region DebugUtils
    public static DebugUtils getDebugUtils() {
        // A new instance on every call.
        return new DebugUtilsImpl();
    }
    // endregion

    // region NetworkingMigrationHandler

    public static NetworkLogMigrationHandler getNetworkLogMigrationHandler() {
        // A new migration handler on every call over new network log cache handlers and the shared
        // configuration and session metadata handlers.
        return new NetworkLogMigrationHandlerImpl(
                getNetworkLogCacheHandler(),
                getDanglingNetworkLogCacheHandler(),
                getApmConfigurationProvider(),
                getSessionMetaDataCacheHandler()
        );
    }

    // endregion


    // region AppLaunchMapper

    public static AppLaunchMapper getAppLaunchMapper() {
        // A new mapper on every call.
        return new AppLaunchMapperImpl();
    }


    // endregion

    // region AppLaunchesHandler
    private static AppLaunchesHandler appLaunchesHandler;

    /**
     * Kept strongly and cleared by reset.
     */
    public static synchronized AppLaunchesHandler getAppLaunchesHandler() {
        if (appLaunchesHandler == null) {
            appLaunchesHandler = new AppLaunchesHandlerImpl();
        }
        return appLaunchesHandler;
    }

    // endregion

    // region AppLaunchCacheHandler
    private static AppLaunchCacheHandler appLaunchCacheHandler;

    /**
     * Kept strongly and cleared by reset.
     */
    public static synchronized AppLaunchCacheHandler getAppLaunchCacheHandler() {
        if (appLaunchCacheHandler == null) {
            appLaunchCacheHandler = new AppLaunchCacheHandlerImpl();
        }
        return appLaunchCacheHandler;
    }

    // endregion

    // region ExperimentHandler
    private static ExperimentHandler experimentHandler;

    /**
     * Dependencies are fetched only while no handler exists. If any of the four is null, nothing
     * is stored and null is returned, so a later call retries. For example, before a Context
     * exists the experiments cache handler is null, so this returns null until the database is
     * reachable. reset clears the field.
     */
    public static synchronized ExperimentHandler getExperimentHandler() {
        ExperimentCacheHandler experimentsCacheHandler;
        SessionMetaDataCacheHandler sessionMetaDataCacheHandler;
        APMConfigurationProvider apmConfigurationProvider;
        Logger logger;

        if (experimentHandler == null) {

            experimentsCacheHandler = getExperimentsCacheHandler();
            sessionMetaDataCacheHandler = getSessionMetaDataCacheHandler();
            apmConfigurationProvider = getApmConfigurationProvider();
            logger = getApmLogger();

            if (experimentsCacheHandler != null && sessionMetaDataCacheHandler != null && apmConfigurationProvider != null && logger != null) {
                experimentHandler = new ExperimentHandlerImpl(
                        experimentsCacheHandler,
                        sessionMetaDataCacheHandler,
                        apmConfigurationProvider,
                        logger
                );
            }
        }

        return experimentHandler;
    }
    //endregion

    // region ExperimentsCacheHandler
    public static ExperimentCacheHandler getExperimentsCacheHandler() {
        // Returns null if any of its three parts is missing, mainly the DatabaseManager. It builds
        // a new cache handler with a new logger and mapper on every call.
        DatabaseManager databaseManager = getDatabaseManager();
        Logger logger = getApmLogger();
        TwoWayMapper<List<String>, byte[]> experimentsMapper = getExperimentsCacheTwoWayMapper();

        if (databaseManager == null || logger == null || experimentsMapper == null) {
            return null;
        } else {
            return new ExperimentCacheHandlerImpl(databaseManager, logger, experimentsMapper);
        }
    }
    // endregion

    // region ExperimentsCacheMapper
    public static TwoWayMapper<List<String>, byte[]> getExperimentsCacheTwoWayMapper() {
        // Delegates to the mapper's factory, which converts a string list to and from a byte array
        // for storage.
        return ExperimentsCacheTwoWayMapper.createInstance();
    }
    // endregion

    // region ExperimentMapper

    public static ExperimentMapper getExperimentMapper() {
        // A new mapper on every call.
        return new ExperimentMapperImpl();
    }
    // endregion

    // region UiTrace
    private static UiTraceCacheHandler uiTraceCacheHandler;

    /**
     * Kept strongly and cleared by reset.
     */
    public static synchronized UiTraceCacheHandler getUiTraceCacheHandler() {
        if (uiTraceCacheHandler == null) {
            uiTraceCacheHandler = new UiTraceCacheHandlerImpl();
        }

        return uiTraceCacheHandler;
    }

    private static WeakReference<UiTraceMapper> uiTraceMapper;

    /**
     * Weakly cached and rebuilt after collection. It is built with a new UI loading mapper and a
     * new WebView cache model JSON mapper, so UI trace JSON includes loading metrics and WebView
     * data.
     */
    public static synchronized UiTraceMapper getUiTraceMapper() {
        UiTraceMapper mUiTraceMapper = unbox(uiTraceMapper);
        if (mUiTraceMapper == null) {
            mUiTraceMapper = new UiTraceMapperImpl(getUiLoadingMetricMapper(), new WebViewCacheModelToJsonMapper());
            uiTraceMapper = new WeakReference<>(mUiTraceMapper);
        }
        return mUiTraceMapper;
    }

    private static CustomUiTraceHandlerImpl customUiTraceHandler;

    /**
     * Runs only from the two synchronized getters below, which already hold the class lock. It
     * needs both broadcast receivers, which need a Context, so without one it returns null and
     * caches nothing. Once built, the instance is held strongly until reset clears it.
     */
    @Nullable
    private static CustomUiTraceHandlerImpl getCustomUiTraceHandlerImpl() {
        if (customUiTraceHandler == null) {
            BatteryLevelChangeBroadcast batteryBroadcast = getBatteryBroadcastReceiver();
            PowerSaveModeBroadcast powerSaveModeBroadcast = getPowerSaveModeBroadcastReceiver();
            if (batteryBroadcast == null || powerSaveModeBroadcast == null) {
                return null;
            }
            customUiTraceHandler = new CustomUiTraceHandlerImpl(
                    batteryBroadcast,
                    powerSaveModeBroadcast,
                    getDeviceStateProvider(),
                    getApmConfigurationProvider(),
                    getApmLogger(),
                    new FrameDropsCalculatorImpl());
        }

        return customUiTraceHandler;
    }

    /**
     * Returns the same object as getCustomUiTraceHandlerActivityCallbacks, seen through the
     * handler interface.
     */
    public static synchronized CustomUiTraceHandler getCustomUiTraceHandler() {
        return getCustomUiTraceHandlerImpl();
    }

    /**
     * Returns the same CustomUiTraceHandlerImpl instance through its activity callbacks interface,
     * so activity events and the custom trace API act on one object.
     */
    public synchronized static APMUiTraceActivityCallbacks getCustomUiTraceHandlerActivityCallbacks() {
        return getCustomUiTraceHandlerImpl();
    }
    //endregion

    //region UiLoadingMetricHandler

    private static UiLoadingMetricCacheHandler uiLoadingMetricCacheHandler;

    /**
     * Kept strongly and cleared by reset.
     */
    public static synchronized UiLoadingMetricCacheHandler getUiLoadingMetricCacheHandler() {

        if (uiLoadingMetricCacheHandler == null) {
            uiLoadingMetricCacheHandler = new UiLoadingMetricCacheHandlerImpl();

        }
        return uiLoadingMetricCacheHandler;
    }
    //endregion

    //region UiLoadingMetricMapper
    public static UiLoadingMapper getUiLoadingMetricMapper() {
        // A new mapper on every call.
        return new UiLoadingMapperImpl();
    }
    //endregion

    // region ActivityEventToUiLoadingModelMapper
    public static ActivityEventToUiLoadingModelMapper getActivityEventToUiLoadingModelMapper() {
        // Android 10 (API 29) and later get the advanced mapper; earlier versions get the default
        // one. The choice is made on every call and a new mapper is returned each time.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            return new AdvancedActivityEventToUiLoadingModelMapper();
        } else {
            return new DefaultActivityEventToUiLoadingModelMapper();
        }
    }
    // endregion

    //region UiLoadingMetricHandler

    public static UiLoadingMetricHandler getUiLoadingMetricHandler() {
        // A new handler on every call, with the mapper chosen for the running OS version.
        return new UiLoadingMetricHandlerImpl(getActivityEventToUiLoadingModelMapper(), getApmLogger());

    }
    //endregion

    // region SessionFeatureJsonFillerProvider
    public static Provider<SessionFeatureJsonFiller[]> getSessionFeatureJsonFillersProvider() {
        // A new provider on every call; getSessionMapper keeps the first one it receives inside
        // its cached mapper.
        return new SessionJSONFillersProvider();
    }
    //endregion

    // region SessionModelFillerProvider
    public static Provider<SessionModelFiller[]> getSessionModelsFillerProvider() {
        // A new provider on every call; the session data controller keeps the one it received at
        // creation.
        return new SessionModelFillersProvider();
    }
    //endregion

    // region AppLife cycle callbacks
    private static AppLaunchLifeCycleCallbacks appLaunchLifeCycleCallbacks;

    /**
     * Never creates anything. It returns whatever the two-argument overload built, or null if that
     * has not run yet.
     */
    @Nullable
    public synchronized static AppLaunchLifeCycleCallbacks getAppLaunchLifeCycleCallbacks() {
        return appLaunchLifeCycleCallbacks;
    }

    /**
     * Created once and not cleared by reset. The lambda defers the didAppStartInBackground check
     * until the callbacks invoke it, and it always uses the first caller's application context.
     * Later calls return the same callbacks and ignore their arguments.
     */
    public static synchronized AppLaunchLifeCycleCallbacks getAppLaunchLifeCycleCallbacks(Context applicationContext, boolean isCrossPlatform) {
        if (appLaunchLifeCycleCallbacks == null) {
            appLaunchLifeCycleCallbacks = new AppLaunchLifeCycleCallbacksImpl(
                    () -> ContextKtxKt.didAppStartInBackground(applicationContext),
                    isCrossPlatform,
                    getAppLaunchModelFactory()
            );
        }
        return appLaunchLifeCycleCallbacks;
    }

    public static synchronized AppLaunchModelFactory getAppLaunchModelFactory() {
        // A new factory on every call, even though the method is synchronized.
        return new AppLaunchModelFactoryImpl();
    }
    //endregion

    //region Session controller
    private static volatile FeatureSessionDataController apmSessionDataController;

    /**
     * Double-checked creation of one controller, built with the session model fillers provider.
     */
    public static FeatureSessionDataController getSessionDataController() {
        if (apmSessionDataController == null) {
            synchronized (ServiceLocator.class) {
                if (apmSessionDataController == null) {
                    apmSessionDataController = new APMSessionDataController(getSessionModelsFillerProvider());
                }
            }
        }
        return apmSessionDataController;
    }
    //endregion

    //region AppLaunchDataRepository
    private static AppLaunchDataRepository appLaunchDataRepository;

    /**
     * Kept strongly for the life of the process; reset does not clear it.
     */
    public static synchronized AppLaunchDataRepository getAppLaunchDataRepository() {
        if (appLaunchDataRepository == null) {
            appLaunchDataRepository = new AppLaunchDataRepository();
        }
        return appLaunchDataRepository;
    }
    //endregion

    // region AppToken
    public static String getAppToken() {
        // Reads the app token from SettingsManager on every call, so a changed token is seen at
        // once.
        return SettingsManager.getInstance().getAppToken();
    }
    //endregion

    //region NetworkAttributesHandler
    private static NetworkTraceAttributesHandler networkTraceAttributesHandler;

    /**
     * Kept strongly and not cleared by reset.
     */
    public synchronized static NetworkTraceAttributesHandler getNetworkTraceAttributesHandler() {
        if (networkTraceAttributesHandler == null) {
            networkTraceAttributesHandler = new NetworkTraceAttributesHandlerImpl();
        }
        return networkTraceAttributesHandler;
    }
    //endregion

    //region Mappers and handler providers
    public static Mapper<APMNetworkLog, NetworkLogSnapshot> getAPMNetworkLogNetworkLogSnapshotMapper() {
        // A new snapshot mapper on every call; the user-defined sanitizer factory uses it.
        return new ApmNetworkLogNetworkSnapshotMapper();
    }

    public static Provider<ConfigurationHandler[]> getSDKConfigurationHandlersProvider() {
        // A new provider on every call; the configuration handler keeps the one from its creation.
        return new SDKConfigurationHandlersProvider();
    }

    public static Provider<ConfigurationHandler[]> getAPMConfigurationHandlersProvider() {
        // A new provider on every call; the configuration handler keeps the one from its creation.
        return new APMConfigurationHandlersProvider();
    }

    public static Provider<APMSessionReadinessManager[]> getAPMSessionReadinessManagersProvider() {
        // A new provider on every call.
        return new APMSessionReadinessManagersProvider();
    }

    //endregion

    // region NetworkInterceptionRepository
    private static NetworkInterceptionRepository networkInterceptionRepository;

    /**
     * One repository shared by every user-defined sanitizer factory that
     * getNetworkInterceptionSanitizer builds.
     */
    public static synchronized NetworkInterceptionRepository getNetworkInterceptionRepository() {
        if (networkInterceptionRepository == null) {
            networkInterceptionRepository = new NetworkInterceptionRepositoryImpl();
        }
        return networkInterceptionRepository;
    }
    //endregion

    // region OnSessionCrashedEventBus
    public static OnSessionCrashedEventBus getOnSessionCrashedEventBus() {
        // Returns the SDK event bus singleton.
        return OnSessionCrashedEventBus.getInstance();
    }
    //endregion

    // region SessionObserverRegistry
    private static SessionObserverRegistry sessionObserverRegistry;

    /**
     * Kept strongly; reset does not clear it.
     */
    public static synchronized SessionObserverRegistry getSessionObserverRegistry() {
        if (sessionObserverRegistry == null) {
            sessionObserverRegistry = new SessionObserverRegistryImpl();
        }
        return sessionObserverRegistry;
    }
    //endregion

    //region FragmentSpansHelper
    private static volatile FragmentSpansHelper fragmentSpansHelper = null;

    /**
     * Double-checked creation of one helper for the life of the process.
     */
    public static FragmentSpansHelper getFragmentSpansHelper() {
        if (fragmentSpansHelper == null) {
            synchronized (ServiceLocator.class) {
                if (fragmentSpansHelper == null) {
                    fragmentSpansHelper = createFragmentSpansHelper();
                }
            }
        }
        return fragmentSpansHelper;
    }

    @NonNull
    private static FragmentSpansHelper createFragmentSpansHelper() {
        // One FragmentSpansHandlerProvider instance goes both to the lifecycle event listener and
        // to the helper, so both look up the span handler the same way.
        // getFragmentLifecycleEventListener keeps only the first provider it is given. If the
        // listener already exists, it keeps the provider it got before and ignores this one.
        FragmentSpansHandlerProvider fragmentSpansHandlerProvider =
                new FragmentSpansHandlerProvider();
        return new FragmentSpansHelperImpl(
                getApmConfigurationProvider(),
                getFragmentLifecycleEventListener(fragmentSpansHandlerProvider),
                fragmentSpansHandlerProvider,
                getFragmentSpansOrderedExecutor(),
                getApmLogger()
        );
    }

    //endregion

    //region WebView

    //region WebViewTraceCacheHandler
    private static volatile WeakReference<APMWebViewTraceCacheHandler> webViewTraceCacheHandler;


    /**
     * Weakly cached with double-checked locking. When no DatabaseManager is available the
     * reference is null and creation is retried on later calls.
     */
    public static APMWebViewTraceCacheHandler getWebViewTraceCacheHandler() {
        APMWebViewTraceCacheHandler handler = unbox(webViewTraceCacheHandler);
        if (handler == null) {
            synchronized (ServiceLocator.class) {
                handler = unbox(webViewTraceCacheHandler);
                if (handler == null) {
                    webViewTraceCacheHandler = createWebViewTraceCacheHandlerWeakReference();
                    handler = unbox(webViewTraceCacheHandler);
                }
            }
        }
        return handler;
    }
    //endregion

    //region FragmentLifecycleEventListener

    private static volatile FragmentLifecycleEventListener fragmentLifecycleEventListener = null;

    /**
     * The provider argument is used only when the listener is first created. Later calls get the
     * existing listener whatever they pass. The listener also receives the shared session handler.
     */
    public static FragmentLifecycleEventListener getFragmentLifecycleEventListener(Provider<FragmentSpansHandler> fragmentSpansHandlerProvider) {
        if (fragmentLifecycleEventListener == null) {
            synchronized (ServiceLocator.class) {
                if (fragmentLifecycleEventListener == null) {
                    fragmentLifecycleEventListener =
                            new FragmentLifecycleEventListenerImpl(
                                    fragmentSpansHandlerProvider,
                                    getSessionHandler());
                }
            }
        }
        return fragmentLifecycleEventListener;
    }
    // endregion

    // region FragmentSpansCacheHandler
    private static volatile FragmentSpansCacheHandler fragmentSpansCacheHandler = null;

    /**
     * Double-checked creation; a null result when no DatabaseManager is available is not kept, so
     * each call retries until one is.
     */
    public static FragmentSpansCacheHandler getFragmentSpansCacheManager() {
        if (fragmentSpansCacheHandler == null) {
            synchronized (ServiceLocator.class) {
                if (fragmentSpansCacheHandler == null) {
                    fragmentSpansCacheHandler = createFragmentSpansCacheManager();
                }
            }
        }
        return fragmentSpansCacheHandler;
    }

    @Nullable
    private static FragmentSpansCacheHandlerImpl createFragmentSpansCacheManager() {
        // The database is the only nullable input checked; the logger and app launch id provider
        // are always present.
        DatabaseManager databaseManager = getDatabaseManager();
        if (databaseManager == null) {
            return null;
        }
        return new FragmentSpansCacheHandlerImpl(
                getApmLogger(),
                databaseManager,
                getAppLaunchIdProvider());
    }
    //endregion

    //region FragmentSpansEventsCacheHandler

    private static volatile FragmentSpansEventsCacheHandler fragmentSpansEventsCacheHandler = null;

    public static FragmentSpansEventsCacheHandler getFragmentSpansEventsCacheHandler() {
        if (fragmentSpansEventsCacheHandler == null) {
            synchronized (ServiceLocator.class) {
                if (fragmentSpansEventsCacheHandler == null) {
                    // Needs no inputs, so it is built on the first call and kept.
                    fragmentSpansEventsCacheHandler = new FragmentSpansEventsCacheHandlerImpl();
                }
            }
        }
        return fragmentSpansEventsCacheHandler;
    }
    //endregion


    //region FragmentSpansHandler
    private static volatile FragmentSpansHandler fragmentSpansHandler = null;

    /**
     * Double-checked creation; stays null and retries while either cache handler is missing.
     */
    public static FragmentSpansHandler getFragmentSpansHandler() {
        if (fragmentSpansHandler == null) {
            synchronized (ServiceLocator.class) {
                if (fragmentSpansHandler == null) {
                    fragmentSpansHandler = createFragmentSpansHandler();
                }
            }
        }
        return fragmentSpansHandler;
    }

    @Nullable
    private static FragmentSpansHandler createFragmentSpansHandler() {
        FragmentSpansCacheHandler cacheHandler = getFragmentSpansCacheManager();
        SessionMetaDataCacheHandler mobileSessionsCacheHandler =
                getSessionMetaDataCacheHandler();
        // For example, before a Context exists getFragmentSpansCacheManager returns null, so this
        // yields null and getFragmentSpansHandler tries again on its next call.
        return cacheHandler == null || mobileSessionsCacheHandler == null
                ? null
                : new FragmentSpansHandlerImpl(
                        cacheHandler,
                        getFragmentSpansEventsCacheHandler(),
                        mobileSessionsCacheHandler,
                        getApmConfigurationProvider(),
                        getApmLogger()
                );
    }
    //endregion

    //region FragmentTracesOrderedExecutor

    public static Executor getFragmentSpansOrderedExecutor() {
        // All fragment span work goes under the one id "FragmentEventDispatcher".
        return getOrderedExecutor("FragmentEventDispatcher");
    }
    //endregion

    //region FragmentSpanMapper
    public static FragmentSpanMapper getFragmentSpanMapper() {
        // A new mapper on every call.
        return new FragmentSpanMapperImpl();
    }
    //endregion

    //region WebViewTraceHandler
    private static volatile WeakReference<WebViewTraceHandler> webViewTraceHandler;

    /**
     * Weakly cached with double-checked locking. The handler needs the WebView trace cache
     * handler, the session metadata cache handler and the WebView configuration provider, and it
     * is null until all three exist.
     */
    public static WebViewTraceHandler getWebViewTraceHandler() {
        WebViewTraceHandler handler = unbox(webViewTraceHandler);
        if (handler == null) {
            synchronized (ServiceLocator.class) {
                handler = unbox(webViewTraceHandler);
                if (handler == null) {
                    webViewTraceHandler = createWebViewTraceHandlerWeakReference();
                    handler = unbox(webViewTraceHandler);
                }
            }
        }
        return handler;
    }

    private static volatile WebViewTraceManager webViewTraceManager;

    @Nullable
    private static WeakReference<WebViewTraceHandler> createWebViewTraceHandlerWeakReference() {
        // The cache handler itself depends on the DatabaseManager, so without a Context this
        // creation returns null.
        APMWebViewTraceCacheHandler cacheHandler = getWebViewTraceCacheHandler();
        SessionMetaDataCacheHandler mobileSessionsCacheHandler = getSessionMetaDataCacheHandler();
        WebViewTraceConfigurationProvider webViewTraceConfigurationProvider = getWebViewTraceConfigurationProvider();
        if (cacheHandler == null || mobileSessionsCacheHandler == null || webViewTraceConfigurationProvider == null) {
            return null;
        }
        return new WeakReference<>(new WebViewTraceHandlerImpl(
                cacheHandler,
                mobileSessionsCacheHandler,
                webViewTraceConfigurationProvider,
                getApmLogger()));
    }
    //endregion

    @Nullable
    private static WebViewTraceManager createWebViewTraceManager() {
        // The handler and logger are passed as method references. The manager therefore asks this
        // locator for them when it uses them, and it gets a rebuilt handler if the weakly held one
        // was collected. The executor is the shared "WebViewExecutor" id.
        WebViewTraceConfigurationProvider configurationProvider = getWebViewTraceConfigurationProvider();
        APMConfigurationProvider apmConfigurationProvider = getApmConfigurationProvider();
        if (configurationProvider == null || apmConfigurationProvider == null) {
            return null;
        }
        return new WebViewTraceManagerImpl(
                configurationProvider,
                apmConfigurationProvider,
                ServiceLocator::getWebViewTraceHandler,
                ServiceLocator::getApmLogger,
                ServiceLocator.getWebViewExecutor()
        );
    }

    @Nullable
    private static WebViewTraceConfigurationProvider createWebViewTraceConfigurationProvider() {
        // Only the preference factory and configuration provider are checked. The limit constraint
        // applier comes from the core locator and is passed as is.
        APMConfigurationProvider apmConfigurationProvider = getApmConfigurationProvider();
        APMPreferencePropertyFactory preferencePropertyFactory = getAPMPreferencePropertyFactory();
        LimitConstraintApplier limitConstraintApplier = getLimitConstraintApplier();
        if (preferencePropertyFactory == null || apmConfigurationProvider == null) {
            return null;
        }
        return new WebViewTraceConfigurationProviderImpl(apmConfigurationProvider, limitConstraintApplier, preferencePropertyFactory);
    }

    private static WeakReference<WebViewSizeEventResolver> createWebViewSizeEventResolverWeakReference() {
        // Without a Context the metrics provider is null, so no resolver is made.
        Provider<DisplayMetrics> displayMetricsProvider = getAppWindowDeviceMetricProvider();
        WebViewTraceConfigurationProvider webViewTraceConfigurationProvider = getWebViewTraceConfigurationProvider();
        if (displayMetricsProvider == null || webViewTraceConfigurationProvider == null) {
            return null;
        }
        return new WeakReference<>(new WebViewSizeEventResolver(displayMetricsProvider, webViewTraceConfigurationProvider));
    }

    /**
     * Treats an unset field and a cleared reference alike and returns null for both, which is what
     * every weak cache check here tests.
     */
    private static <T> T unbox(WeakReference<T> weakReference) {
        return weakReference != null ? weakReference.get() : null;
    }

    private static volatile WeakReference<WebViewSizeEventResolver> webViewSizeEventResolverWeakReference;

    //endregion

    //region APMSessionLazyDataProvider

    public static APMSessionLazyDataProvider getAPMSessionLazyDataProvider() {
        // Double-checked creation of one lazy data provider, kept for the life of the process.
        if (apmSessionLazyDataProvider == null) {
            synchronized (ServiceLocator.class) {
                if (apmSessionLazyDataProvider == null) {
                    apmSessionLazyDataProvider = new APMSessionLazyDataProvider();
                }
            }
        }
        return apmSessionLazyDataProvider;
    }

    private static volatile APMSessionLazyDataProvider apmSessionLazyDataProvider;
    //endregion

    //region APMV3SessionSyncNotifier
    public static APMV3SessionSyncNotifier getAPMV3SessionSyncNotifier() {
        // The first unbox into a local keeps a strong reference. The reread inside the lock
        // catches an instance another thread just stored. The local that is returned is therefore
        // never a cleared reference.
        APMV3SessionSyncNotifier mApmv3SessionSyncNotifier = unbox(apmv3SessionSyncNotifierWeakReference);

        if (mApmv3SessionSyncNotifier == null) {
            synchronized (ServiceLocator.class) {
                mApmv3SessionSyncNotifier = unbox(apmv3SessionSyncNotifierWeakReference);
                if (mApmv3SessionSyncNotifier == null) {
                    mApmv3SessionSyncNotifier =
                            new APMV3SessionSyncNotifierImpl();
                    apmv3SessionSyncNotifierWeakReference = new WeakReference<>(mApmv3SessionSyncNotifier);
                }
            }
        }
        return mApmv3SessionSyncNotifier;
    }

    private static volatile WeakReference<APMV3SessionSyncNotifier> apmv3SessionSyncNotifierWeakReference;

    public static SessionFeatureJsonFiller getUiTracesSessionFeatureJsonFiller() {
        // A new filler on every call, built on the weakly cached UI trace mapper.
        return new UiTraceSessionFeatureJsonFiller(getUiTraceMapper());
    }

    //endregion

    // region SpanIDProvider
    public static SpanIDProvider getAppLaunchIdProvider() {
        // Returns the shared app launch id provider; the fragment spans cache handler uses it to
        // tie spans to a launch.
        return AppLaunchIDProvider.INSTANCE;
    }
    // endregion

    private static volatile ParameterizedFactory<W3CExternalNetworkTraceIdInfo, String> ExternalNetworkTraceIdFactory;

    /**
     * Double-checked creation of one factory. Its format provider combines a seconds-based
     * timestamp provider with a random unsigned int provider, and the factory also reads the
     * shared configuration provider.
     */
    public static ParameterizedFactory<W3CExternalNetworkTraceIdInfo, String> getExternalNetworkTraceIdFactory() {
        if(ExternalNetworkTraceIdFactory == null) {
            synchronized (ServiceLocator.class) {
                if (ExternalNetworkTraceIdFactory == null) {
                    ExternalNetworkTraceIdFactory =
                            new W3CExternalNetworkTraceIdFactory(
                                    getApmConfigurationProvider(),
                                    new W3CFormatProvider(
                                            new TimestampProviderSeconds(),
                                            new RandomUIntProvider())
                            );
                }
            }
        }
        return ExternalNetworkTraceIdFactory;
    }

    /**
     * Clears only the strongly held fields listed. The session handler, the configuration
     * providers, the WebView and fragment singletons, the weak caches and the Context survive. For
     * each cleared field, the next getter call builds a new instance.
     */
    public static synchronized void reset() {
        threadPoolExecutorMap = null;
        apmSyncManager = null;
        executionTracesHandler = null;
        executionTracesCacheHandler = null;
        appLaunchesHandler = null;
        appLaunchCacheHandler = null;
        uiTraceCacheHandler = null;
        customUiTraceHandler = null;
        uiLoadingMetricCacheHandler = null;
        experimentHandler = null;
    }

    /**
     * Once set, getContext returns this value ahead of the SDK application context. Passing null
     * makes getContext fall back to the SDK context again.
     */
    public static synchronized void setContext(Context context) {
        appContext = context;
    }
}
