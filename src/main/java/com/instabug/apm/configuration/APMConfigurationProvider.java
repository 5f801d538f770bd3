/*
 * Declares the read and write surface for APM configuration: boolean switches for each tracked
 * area (cold, hot and warm app launches, UI traces, execution traces, network logs, fragment
 * spans, UI hangs, UI loading metrics, experiments, W3C trace ids), numeric limits on how many
 * records are stored and how many go in one request, and sync timing, rate limiting, session store
 * limits and debug mode. Many areas have a feature setter and an SDK setter as separate calls, and
 * several areas also have reset methods. App launch queries take the launch type as a String
 * instead of having one method per kind, and AppLaunchesHandlerImpl passes a cached launch's type
 * to the store and request limit getters.
 */
package com.instabug.apm.configuration;

public interface APMConfigurationProvider {

    void setAPMFeatureAvailability(boolean isAPMFeatureAvailable);

    void setAPMSdkEnabled(boolean isAPMEnabled);

    /**
     * Feature setters such as this one and SDK setters such as setColdAppLaunchSDKEnabled are
     * separate methods, so callers set the two inputs through different calls.
     */
    void setColdAppLaunchesFeatureEnabled(boolean isColdAppLaunchesDetectionFeatureAvailable);

    void setHotAppLaunchesFeatureEnabled(boolean isHotAppLaunchesFeatureFeatureAvailable);
    void setWarmAppLaunchFeatureEnabled(boolean isWarmAppLaunchFeatureAvailable);

    void setEndScreenLoadingFeatureEnabled(boolean isEndScreenLoadingCallsFeatureAvailable);

    void setColdAppLaunchSDKEnabled(boolean isColdAppLaunchesDetectionEnabled);
    void setHotAppLaunchSDKEnabled(boolean isHotAppLaunchesDetectionEnabled);
    void setWarmAppLaunchSdkEnabled(boolean isWarmAppLaunchDetectionEnabled);

    /**
     * These three setters share a single query, isEndAppLaunchFeatureEnabled, which takes the
     * launch type as a string instead of having one getter per kind.
     */
    void setEndColdAppLaunchFeatureEnabled(boolean isEndColdAppLaunchCallsAvailable);
    void setEndHotAppLaunchFeatureEnabled(boolean isEndHotAppLaunchCallsAvailable);
    void setEndWarmAppLaunchFeatureEnabled(boolean isEndWarmAppLaunchCallsAvailable);

    void setUiTraceSdkEnabled(boolean isUiTraceFeatureEnabled);

    /**
     * Each area has a store limit and a per-request limit. AppLaunchesHandlerImpl reads the app
     * launch pair through getAppLaunchStoreLimit and getAppLaunchRequestLimit after each insert:
     * it trims the session to the request limit and the whole cache of that type to the store
     * limit.
     */
    void setColdAppLaunchesStoreLimit(long limit);

    void setColdAppLaunchesLimitPerRequest(long limitPerRequest);

    void setHotAppLaunchesStoreLimit(long limit);

    void setHotAppLaunchesLimitPerRequest(long limitPerRequest);

    void setUiTraceStoreLimit(long limit);

    void setUiTraceLimitPerRequest(long limitPerRequest);

    void setExecutionTraceStoreLimit(long limit);

    void setExecutionTraceLimitPerRequest(long limitPerRequest);

    /**
     * Attribute limits are int, while record limits are long.
     */
    void setExecutionTraceStoreAttributesLimit(int limit);

    /**
     * Warm launch uses the name RequestLimit where cold and hot use LimitPerRequest.
     * getAppLaunchRequestLimit, keyed by type, is the only app launch request-limit getter
     * declared.
     */
    void setWarmAppLaunchRequestLimit(long limitPerRequest);
    void setWarmAppLaunchStoreLimit(long limit);

    /**
     * Warm launch configuration has a single reset method. Other areas are reset field by field,
     * for example resetSessionStoreLimit and resetFragmentSpansStoreLimit.
     */
    void resetWarmAppLaunchConfigurations();

    void setSendLegacyAPMSessions(boolean sendLegacyAPMSessionsApi);

    boolean isColdAppLaunchesFeatureEnabled();

    boolean isHotAppLaunchesFeatureEnabled();

    boolean isWarmAppLaunchFeatureEnabled();

    boolean isEndScreenLoadingFeatureEnabled();

    void setExecutionTraceFeatureEnabled(boolean isExectionTraceFeatureEnabled);

    boolean isExecutionTraceFeatureEnabled();

    boolean isEndAppLaunchFeatureEnabled(String appLaunchType);

    boolean isAPMFeatureAvailable();
    /**
     * get APM SDK status
     *
     * @return isAPMEnabled
     */
    boolean isAPMSdkEnabled();

    boolean isUiTraceFeatureEnabled();

    /**
     * get APM Feature status
     *
     * @return isAPMEnabled
     * if user disabled APM Sdk then Features should be disabled otherwise they´ll be fetched from Configuration
     */
    boolean isAPMEnabled();

    boolean isUiTraceSdkEnabled();

    boolean isUiTraceEnabled();
    /**
     * If user disabled AppLaunches Sdk and return false
     * otherwise they´ll be fetched from Configuration and return true or false based on server's configuration
     *
     * @return boolean
     */
    boolean isAppLaunchFeatureEnabled(String appLaunchType);

    boolean isAppLaunchSdkEnabled(String appLaunchType);

    boolean isNetworkEnabled();

    boolean isExperimentsFeatureEnabled();

    boolean isAppLaunchesEnabled();

    float getUiTraceLargeDropThreshold();

    void setUiTraceLargeDropThreshold(float threshold);

    float getUiTraceSmallDropThreshold();

    void setUiTraceSmallDropThreshold(float threshold);

    long getUiTraceStoreLimit();

    long getUiTraceLimitPerRequest();

    long getExecutionTraceStoreLimit();

    long getExecutionTraceLimitPerRequest();

    int getExecutionTraceStoreAttributesLimit();

    /**
     * Returns the logLevel for APM logging
     *
     * @return the logLevel for APM logging
     */
    int getLogLevel();

    /**
     * The limit window is given in seconds as an int, and the request start as a long.
     * isApmSessionsRateLimited is the only read side declared for either.
     */
    void setApmSessionsLimitedUntil(int seconds);

    boolean isApmSessionsRateLimited();

    void setLastApmSessionsRequestStartedAt(long at);

    /**
     * Both app launch limit getters are keyed by the launch type string. AppLaunchesHandlerImpl
     * calls them only when a cached launch has a non-null type and was inserted successfully.
     */
    long getAppLaunchStoreLimit(String appLaunchType);

    long getAppLaunchRequestLimit(String appLaunchType);

    boolean shouldDependOnV3Session();

    void setShouldDependOnV3Session(boolean shouldDependOnV3Session);

    boolean shouldSendLegacyAPMSessions();

    boolean isAppLaunchEnabled(String appLaunchType);

    boolean isNetworkFeatureEnabled();

    boolean isAutoUiHangsEnabled();

    boolean isUiHangsFeatureEnabled();

    boolean isW3CNetworkExternalTraceIdEnabled();

    boolean isAttachingGeneratedW3CExternalTraceIdFeatureAvailable();

    boolean isAttachingGeneratedW3CExternalTraceIdEnabled();

    boolean isAttachingCapturedW3CExternalTraceIdFeatureAvailable();

    boolean isAttachingCapturedW3CExternalTraceIdEnabled();

    boolean isNetworkGrpcInterceptionFeatureEnabled();

    boolean isNetworkGraphQlFeatureEnabled();

    long getNetworkLogsRequestLimit();

    long getNetworkLogsCacheLimit();

    int getNetworkLogsStoreAttributesLimit();

    void setExperimentsFeatureEnabled(boolean isEnabled);

    void setExperimentsLimitPerRequest(int experimentsPerRequestLimit);

    int getExperimentsLimitPerRequest();

    /**
     * Sync interval and last sync time are separate long values, each with its own getter.
     */
    void setSyncInterval(long syncInterval);

    long getSyncInterval();

    void setLastSyncTime(long lastSyncTime);

    long getLastSyncTime();

    void setDebugModeEnabled(boolean debugMode);

    boolean isDebugModeEnabled();

    /**
     * The session store limit has both an enabled flag and a value, and each has its own reset
     * method.
     */
    boolean isSessionStoreLimitEnabled();

    void setSessionStoreLimitEnabled(boolean isSessionStoreLimitEnabled);

    void setSessionStoreLimit(int sessionStoreLimit);

    void resetSessionStoreLimit();

    int getSessionStoreLimit();

    void resetSessionStoreLimitEnabledFlag();

    /**
     * Fragment spans have a store limit, a per-request limit and a feature flag, each with a
     * reset. They also have an SDK setter and two queries, isFragmentSpansFeatureEnabled and
     * isFragmentSpansEnabled.
     */
    int getFragmentSpansStoreLimit();

    void setFragmentSpansStoreLimit(int fragmentSpansStoreLimit);

    void resetFragmentSpansStoreLimit();

    int getFragmentSpansLimitPerRequest();

    void setFragmentSpansLimitPerRequest(int fragmentSpansLimitPerRequest);

    void resetFragmentSpansLimitPerRequest();

    void setFragmentSpansFeatureEnabledFlag(boolean isFeatureEnabled);

    void resetFragmentSpansFeatureEnabledFlag();

    void resetExperimentsFeatureEnabledFlag();

    void resetExperimentsLimitPerRequest();

    boolean isFragmentSpansFeatureEnabled();

    boolean isFragmentSpansEnabled();

    void setFragmentSpansSDKEnabled(boolean isSDKEnabled);


    /**
     * UI loading metrics have an SDK setter and a feature setter, plus separate queries for the
     * SDK, the feature, auto metrics and fully enabled auto metrics.
     */
    void setUiLoadingMetricsSdkEnabled(boolean isEnabled);
    boolean isAutoUiLoadingMetricsEnabled();

    boolean isUiLoadingMetricsSdkEnabled();

    boolean isAutoUiLoadingMetricsFullyEnabled();

    void setUiHangsSdkEnabled(boolean isUiHangsSdkEnabled);

    boolean isCrashDetectionEnabled();

    void setCrashDetectionEnabled(boolean isCrashDetectionEnabled);

    boolean isUiLoadingMetricsFeatureEnabled();

    void setNetworkGrpcInterceptionFeatureEnabled(boolean isNetworkGrpcInterceptEnabled);

    void setUiLoadingMetricsFeatureEnabled(boolean isUiLoadingMetricsEnabled);

    void setNetworkGraphQlFeatureEnabled(boolean isIsNetworkGraphQlEnabled);

    void setNetworkEnabled(boolean isEnabled);

    /**
     * The request and store limits are long and the attributes limit is int, matching their
     * getters. This store setter's parameter is named cacheLimit, and it is read back through
     * getNetworkLogsCacheLimit.
     */
    void setNetworkLogsLimitPerRequest(long requestLimit);

    void setNetworkLogsStoreLimit(long cacheLimit);

    void setNetworkLogsStoreAttributesLimit(int networkLogsStoreAttributesLimit);

    void setUiHangsFeatureEnabled(boolean enabled);

    void setUiTraceFeatureEnabled(boolean enabled);
}
