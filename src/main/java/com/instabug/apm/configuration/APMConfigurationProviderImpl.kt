/*
 * Stores every APM setting as a preference-backed delegated property and derives the "is enabled"
 * answers by combining those values. Each setting is an apmPref. Settings that need resetting also
 * keep their property object so clear() can be called on it. Launch settings are kept per launch
 * type in maps keyed cold, hot and warm, reached through private get and set operators. Counts and
 * limits are stored as received and pass through the LimitConstraintApplier only when read.
 */
package com.instabug.apm.configuration

import com.instabug.apm.preferences.getApmPreferences
import com.instabug.library.internal.sharedpreferences.PreferencesProperty
import com.instabug.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import com.instabug.library.util.LimitConstraintApplier

/**
 * The pref getter calls getApmPreferences on each access instead of holding one reference.
 */
private fun <T> apmPref(key: String, default: T) = object : PreferencesProperty<T>(key, default) {
    override val pref get() = getApmPreferences()
}

/**
 * The APM configuration: what the backend's "apm" section enabled (feature flags and limits) and
 * what the app enabled through the public calls (SDK flags), kept in the APM preferences.
 * A part runs only when APM is enabled, its feature flag and its SDK flag are on.
 */
internal class APMConfigurationProviderImpl(
    private val limitApplier: LimitConstraintApplier,
    private val networkInterceptionConfigurationProvider: IBGNetworkInterceptionConfigurationProvider?
) : APMConfigurationProvider, APMStateProvider {

    private val apmFeatureAvailablePref = apmPref("apm_feature_available", false)
    /**
     * Backend availability defaults to false while the app's own switch at the next line defaults
     * to true. APM therefore counts as on only after a config marked it available.
     */
    private var _apmFeatureAvailable by apmFeatureAvailablePref
    private var _apmSdkEnabled by apmPref("apm_sdk_enabled", true)
    private var _debugMode by apmPref("apm_debug_mode", false)
    private var _logLevel by apmPref("apm_log_level", 1)
    private var _syncInterval by apmPref("apm_sync_interval", 0L)
    private var _lastSyncTime by apmPref("apm_last_sync_time", 0L)
    /**
     * Holds an absolute time in epoch milliseconds. It is set through setApmSessionsLimitedUntil
     * and not directly.
     */
    private var _sessionsLimitedUntil by apmPref("apm_sessions_limited_until", 0L)
    private var _lastSessionsRequestStartedAt by apmPref("apm_last_sessions_request_started_at", 0L)
    private val dependOnV3SessionPref = apmPref("apm_depend_on_v3_session", false)
    private var _dependOnV3Session by dependOnV3SessionPref
    private val sendLegacySessionsPref = apmPref("apm_send_legacy_sessions", true)
    private var _sendLegacySessions by sendLegacySessionsPref
    private val sessionStoreLimitEnabledPref = apmPref("apm_session_store_limit_enabled", false)
    private var _sessionStoreLimitEnabled by sessionStoreLimitEnabledPref
    private val sessionStoreLimitPref = apmPref("apm_session_store_limit", 300)
    private var _sessionStoreLimit by sessionStoreLimitPref
    private var _crashDetection by apmPref("apm_crash_detection_enabled", true)
    /**
     * Kept in preferences so the id outlives the process. It is null when no session is recorded.
     */
    override var runningSessionId: String? by apmPref<String?>("apm_running_session_id", null)

    // app launches, by type
    private val launchFeature = LAUNCH_TYPES.associateWith { apmPref("apm_${it}_launch_feature_enabled", false) }
    /**
     * One property per launch type, with keys such as apm_cold_launch_sdk_enabled. SDK flags
     * default to true, and backend flags default to false.
     */
    private val launchSdk = LAUNCH_TYPES.associateWith { apmPref("apm_${it}_launch_sdk_enabled", true) }
    /**
     * Keys take the form apm_end_hot_launch_feature_enabled.
     */
    private val endLaunchFeature = LAUNCH_TYPES.associateWith { apmPref("apm_end_${it}_launch_feature_enabled", false) }
    /**
     * Store limits default to 1000 and request limits to 100 per type, before the constraint is
     * applied on read.
     */
    private val launchStoreLimit = LAUNCH_TYPES.associateWith { apmPref("apm_${it}_launch_store_limit", 1000L) }
    private val launchRequestLimit = LAUNCH_TYPES.associateWith { apmPref("apm_${it}_launch_request_limit", 100L) }

    // UI traces, screen loading and UI hangs
    private var _uiTraceFeature by apmPref("apm_ui_trace_feature_enabled", false)
    private var _uiTraceSdk by apmPref("apm_ui_trace_sdk_enabled", true)
    private var _uiTraceStoreLimit by apmPref("apm_ui_trace_store_limit", 1000L)
    private var _uiTraceRequestLimit by apmPref("apm_ui_trace_request_limit", 100L)
    /**
     * Stored in the unit the handler writes, which is received milliseconds times 1000. For
     * example, 250000f stands for 250.
     */
    private var _uiTraceLargeDropThreshold by apmPref("apm_ui_trace_large_drop_threshold", 250_000f)
    private var _uiTraceSmallDropThreshold by apmPref("apm_ui_trace_small_drop_threshold", 16_000f)
    private var _uiLoadingFeature by apmPref("apm_ui_loading_feature_enabled", false)
    private var _uiLoadingSdk by apmPref("apm_ui_loading_sdk_enabled", true)
    private var _endScreenLoadingFeature by apmPref("apm_end_screen_loading_feature_enabled", false)
    private var _uiHangsFeature by apmPref("apm_ui_hangs_feature_enabled", false)
    private var _uiHangsSdk by apmPref("apm_ui_hangs_sdk_enabled", true)

    // execution traces
    private var _executionTraceFeature by apmPref("apm_execution_trace_feature_enabled", false)
    private var _executionTraceStoreLimit by apmPref("apm_execution_trace_store_limit", 1000L)
    private var _executionTraceRequestLimit by apmPref("apm_execution_trace_request_limit", 200L)
    private var _executionTraceAttributesLimit by apmPref("apm_execution_trace_attributes_limit", 5)

    // network logs
    private var _networkFeature by apmPref("apm_network_feature_enabled", false)
    private var _networkGrpcFeature by apmPref("apm_network_grpc_feature_enabled", false)
    private var _networkGraphQlFeature by apmPref("apm_network_graphql_feature_enabled", false)
    private var _networkStoreLimit by apmPref("apm_network_store_limit", 1000L)
    private var _networkRequestLimit by apmPref("apm_network_request_limit", 200L)
    private var _networkAttributesLimit by apmPref("apm_network_attributes_limit", 20)

    // experiments and fragment spans
    private val experimentsFeaturePref = apmPref("apm_experiments_feature_enabled", false)
    private var _experimentsFeature by experimentsFeaturePref
    private val experimentsRequestLimitPref = apmPref("apm_experiments_request_limit", 200)
    private var _experimentsRequestLimit by experimentsRequestLimitPref
    private val fragmentSpansFeaturePref = apmPref("apm_fragment_spans_feature_enabled", false)
    private var _fragmentSpansFeature by fragmentSpansFeaturePref
    private var _fragmentSpansSdk by apmPref("apm_fragment_spans_sdk_enabled", true)
    private val fragmentSpansStoreLimitPref = apmPref("apm_fragment_spans_store_limit", 1000)
    private var _fragmentSpansStoreLimit by fragmentSpansStoreLimitPref
    private val fragmentSpansRequestLimitPref = apmPref("apm_fragment_spans_request_limit", 200)
    private var _fragmentSpansRequestLimit by fragmentSpansRequestLimitPref

    /**
     * The applier takes an Int, so the Long is narrowed with toInt, which keeps its low 32 bits,
     * and widened back. For example, 1000L goes in as 1000.
     */
    private fun Long.constrained() = limitApplier.applyConstraints(toInt()).toLong()

    override fun setAPMFeatureAvailability(isAPMFeatureAvailable: Boolean) { _apmFeatureAvailable = isAPMFeatureAvailable }
    override fun setAPMSdkEnabled(isAPMEnabled: Boolean) { _apmSdkEnabled = isAPMEnabled }
    override fun isAPMFeatureAvailable() = _apmFeatureAvailable
    override fun isAPMSdkEnabled() = _apmSdkEnabled
    /**
     * APM is on only when the backend made it available and the app has not turned it off. The
     * combined checks below that call this method inherit both conditions.
     */
    override fun isAPMEnabled() = _apmFeatureAvailable && _apmSdkEnabled
    override fun getLogLevel() = _logLevel
    override fun setDebugModeEnabled(_debugMode: Boolean) { this._debugMode = _debugMode }
    override fun isDebugModeEnabled() = _debugMode
    override fun setSyncInterval(_syncInterval: Long) { this._syncInterval = _syncInterval }
    override fun getSyncInterval() = _syncInterval
    override fun setLastSyncTime(_lastSyncTime: Long) { this._lastSyncTime = _lastSyncTime }
    override fun getLastSyncTime() = _lastSyncTime
    /**
     * The end time is counted from when the last sessions request started, not from now. For
     * example, a start of 5000 and 60 seconds store 65000. The multiplication by 1000L is done in
     * Long, so it does not overflow Int. The start time should therefore be recorded before this
     * call.
     */
    override fun setApmSessionsLimitedUntil(seconds: Int) {
        _sessionsLimitedUntil = _lastSessionsRequestStartedAt + seconds * 1000L
    }
    /**
     * Compares wall-clock time with the stored end time. The default of 0 never limits.
     */
    override fun isApmSessionsRateLimited() = System.currentTimeMillis() < _sessionsLimitedUntil
    override fun setLastApmSessionsRequestStartedAt(at: Long) { _lastSessionsRequestStartedAt = at }
    override fun shouldDependOnV3Session() = _dependOnV3Session
    override fun setShouldDependOnV3Session(shouldDependOnV3Session: Boolean) { _dependOnV3Session = shouldDependOnV3Session }
    override fun setSendLegacyAPMSessions(sendLegacyAPMSessionsApi: Boolean) { _sendLegacySessions = sendLegacyAPMSessionsApi }
    override fun shouldSendLegacyAPMSessions() = _sendLegacySessions
    override fun isSessionStoreLimitEnabled() = _sessionStoreLimitEnabled
    override fun setSessionStoreLimitEnabled(isSessionStoreLimitEnabled: Boolean) { _sessionStoreLimitEnabled = isSessionStoreLimitEnabled }
    /**
     * Resets through the property object instead of writing a value, as the other reset methods
     * also do.
     */
    override fun resetSessionStoreLimitEnabledFlag() = sessionStoreLimitEnabledPref.clear()
    override fun setSessionStoreLimit(_sessionStoreLimit: Int) { this._sessionStoreLimit = _sessionStoreLimit }
    override fun resetSessionStoreLimit() = sessionStoreLimitPref.clear()
    /**
     * The constraint applies here on read. The stored value, 300 by default, stays as received.
     */
    override fun getSessionStoreLimit() = limitApplier.applyConstraints(_sessionStoreLimit)
    override fun isCrashDetectionEnabled() = _crashDetection
    override fun setCrashDetectionEnabled(isCrashDetectionEnabled: Boolean) { _crashDetection = isCrashDetectionEnabled }

    // app launches
    private operator fun <T> Map<String, PreferencesProperty<T>>.get(type: String?, default: T): T =
        this[type]?.getValue(this, ::_logLevel) ?: default
    /**
     * These operators make map[type] = value and map[type, default] read and write the property
     * for one launch type. ::_logLevel only fills the KProperty argument that the delegate
     * signature needs. The get form returns the given default for a null or unknown type. The set
     * form uses getValue, which throws NoSuchElementException for any key other than cold, hot or
     * warm.
     */
    private operator fun <T> Map<String, PreferencesProperty<T>>.set(type: String, value: T) =
        getValue(type).setValue(this, ::_logLevel, value)

    override fun setColdAppLaunchesFeatureEnabled(isColdAppLaunchesDetectionFeatureAvailable: Boolean) { launchFeature[COLD] = isColdAppLaunchesDetectionFeatureAvailable }
    override fun setHotAppLaunchesFeatureEnabled(isHotAppLaunchesFeatureFeatureAvailable: Boolean) { launchFeature[HOT] = isHotAppLaunchesFeatureFeatureAvailable }
    override fun setWarmAppLaunchFeatureEnabled(isWarmAppLaunchFeatureAvailable: Boolean) { launchFeature[WARM] = isWarmAppLaunchFeatureAvailable }
    override fun setColdAppLaunchSDKEnabled(isColdAppLaunchesDetectionEnabled: Boolean) { launchSdk[COLD] = isColdAppLaunchesDetectionEnabled }
    override fun setHotAppLaunchSDKEnabled(isHotAppLaunchesDetectionEnabled: Boolean) { launchSdk[HOT] = isHotAppLaunchesDetectionEnabled }
    override fun setWarmAppLaunchSdkEnabled(isWarmAppLaunchDetectionEnabled: Boolean) { launchSdk[WARM] = isWarmAppLaunchDetectionEnabled }
    override fun setEndColdAppLaunchFeatureEnabled(isEndColdAppLaunchCallsAvailable: Boolean) { endLaunchFeature[COLD] = isEndColdAppLaunchCallsAvailable }
    override fun setEndHotAppLaunchFeatureEnabled(isEndHotAppLaunchCallsAvailable: Boolean) { endLaunchFeature[HOT] = isEndHotAppLaunchCallsAvailable }
    override fun setEndWarmAppLaunchFeatureEnabled(isEndWarmAppLaunchCallsAvailable: Boolean) { endLaunchFeature[WARM] = isEndWarmAppLaunchCallsAvailable }
    override fun setColdAppLaunchesStoreLimit(limit: Long) { launchStoreLimit[COLD] = limit }
    override fun setColdAppLaunchesLimitPerRequest(limitPerRequest: Long) { launchRequestLimit[COLD] = limitPerRequest }
    override fun setHotAppLaunchesStoreLimit(limit: Long) { launchStoreLimit[HOT] = limit }
    override fun setHotAppLaunchesLimitPerRequest(limitPerRequest: Long) { launchRequestLimit[HOT] = limitPerRequest }
    override fun setWarmAppLaunchRequestLimit(limitPerRequest: Long) { launchRequestLimit[WARM] = limitPerRequest }
    override fun setWarmAppLaunchStoreLimit(limit: Long) { launchStoreLimit[WARM] = limit }
    /**
     * Clears all five warm properties, the app-set SDK flag included. A config without a warm
     * section therefore also drops an earlier setWarmAppLaunchSdkEnabled call.
     */
    override fun resetWarmAppLaunchConfigurations() {
        listOf(launchFeature, launchSdk, endLaunchFeature).forEach { it.getValue(WARM).clear() }
        listOf(launchStoreLimit, launchRequestLimit).forEach { it.getValue(WARM).clear() }
    }
    override fun isColdAppLaunchesFeatureEnabled() = launchFeature[COLD, false]
    override fun isHotAppLaunchesFeatureEnabled() = launchFeature[HOT, false]
    override fun isWarmAppLaunchFeatureEnabled() = launchFeature[WARM, false]
    override fun isAppLaunchFeatureEnabled(appLaunchType: String?) = launchFeature[appLaunchType, false]
    /**
     * Although the stored SDK flags default to true, a null or unknown type reads false because of
     * the default given here.
     */
    override fun isAppLaunchSdkEnabled(appLaunchType: String?) = launchSdk[appLaunchType, false]
    /**
     * End calls need the launch type fully enabled and its own end flag.
     */
    override fun isEndAppLaunchFeatureEnabled(appLaunchType: String?) = isAppLaunchEnabled(appLaunchType) && endLaunchFeature[appLaunchType, false]
    /**
     * For example, APM on with the cold feature and cold SDK flags on gives true for "cold". A
     * null type, or any of the three flags being off, gives false.
     */
    override fun isAppLaunchEnabled(appLaunchType: String?) =
        isAPMEnabled() && isAppLaunchFeatureEnabled(appLaunchType) && isAppLaunchSdkEnabled(appLaunchType)
    /**
     * True when at least one of cold, hot and warm passes isAppLaunchEnabled.
     */
    override fun isAppLaunchesEnabled() = LAUNCH_TYPES.any { isAppLaunchEnabled(it) }
    /**
     * An unknown or null type reads 0 before the constraint is applied.
     */
    override fun getAppLaunchStoreLimit(appLaunchType: String?) = launchStoreLimit[appLaunchType, 0L].constrained()
    override fun getAppLaunchRequestLimit(appLaunchType: String?) = launchRequestLimit[appLaunchType, 0L].constrained()

    // UI traces, screen loading, UI hangs
    override fun setUiTraceFeatureEnabled(enabled: Boolean) { _uiTraceFeature = enabled }
    override fun setUiTraceSdkEnabled(isUiTraceFeatureEnabled: Boolean) { _uiTraceSdk = isUiTraceFeatureEnabled }
    override fun isUiTraceFeatureEnabled() = _uiTraceFeature
    override fun isUiTraceSdkEnabled() = _uiTraceSdk
    /**
     * Needs APM, the backend flag and the app flag together.
     */
    override fun isUiTraceEnabled() = isAPMEnabled() && _uiTraceFeature && _uiTraceSdk
    override fun setUiTraceStoreLimit(limit: Long) { _uiTraceStoreLimit = limit }
    override fun setUiTraceLimitPerRequest(limitPerRequest: Long) { _uiTraceRequestLimit = limitPerRequest }
    override fun getUiTraceStoreLimit() = _uiTraceStoreLimit.constrained()
    override fun getUiTraceLimitPerRequest() = _uiTraceRequestLimit.constrained()
    override fun getUiTraceLargeDropThreshold() = _uiTraceLargeDropThreshold
    override fun setUiTraceLargeDropThreshold(threshold: Float) { _uiTraceLargeDropThreshold = threshold }
    override fun getUiTraceSmallDropThreshold() = _uiTraceSmallDropThreshold
    override fun setUiTraceSmallDropThreshold(threshold: Float) { _uiTraceSmallDropThreshold = threshold }
    override fun setEndScreenLoadingFeatureEnabled(isEndScreenLoadingCallsFeatureAvailable: Boolean) { _endScreenLoadingFeature = isEndScreenLoadingCallsFeatureAvailable }
    override fun isEndScreenLoadingFeatureEnabled() = _endScreenLoadingFeature
    override fun setUiLoadingMetricsSdkEnabled(isEnabled: Boolean) { _uiLoadingSdk = isEnabled }
    override fun setUiLoadingMetricsFeatureEnabled(isUiLoadingMetricsEnabled: Boolean) { _uiLoadingFeature = isUiLoadingMetricsEnabled }
    override fun isUiLoadingMetricsFeatureEnabled() = _uiLoadingFeature
    override fun isUiLoadingMetricsSdkEnabled() = _uiLoadingSdk
    /**
     * Checks only the two loading flags. The next method adds isUiTraceEnabled, which brings in
     * the APM check.
     */
    override fun isAutoUiLoadingMetricsEnabled() = _uiLoadingFeature && _uiLoadingSdk
    override fun isAutoUiLoadingMetricsFullyEnabled() = isUiTraceEnabled() && isAutoUiLoadingMetricsEnabled()
    override fun setUiHangsSdkEnabled(isUiHangsSdkEnabled: Boolean) { _uiHangsSdk = isUiHangsSdkEnabled }
    override fun setUiHangsFeatureEnabled(enabled: Boolean) { _uiHangsFeature = enabled }
    override fun isUiHangsFeatureEnabled() = _uiHangsFeature
    /**
     * UI hangs also need UI traces fully on, in addition to their own two flags.
     */
    override fun isAutoUiHangsEnabled() = isUiTraceEnabled() && _uiHangsFeature && _uiHangsSdk

    // execution traces
    override fun setExecutionTraceFeatureEnabled(isExectionTraceFeatureEnabled: Boolean) { _executionTraceFeature = isExectionTraceFeatureEnabled }
    /**
     * Execution traces have no SDK flag here. The per-session provider combines this flag with
     * isAPMEnabled.
     */
    override fun isExecutionTraceFeatureEnabled() = _executionTraceFeature
    override fun setExecutionTraceStoreLimit(limit: Long) { _executionTraceStoreLimit = limit }
    override fun setExecutionTraceLimitPerRequest(limitPerRequest: Long) { _executionTraceRequestLimit = limitPerRequest }
    override fun setExecutionTraceStoreAttributesLimit(limit: Int) { _executionTraceAttributesLimit = limit }
    override fun getExecutionTraceStoreLimit() = _executionTraceStoreLimit.constrained()
    override fun getExecutionTraceLimitPerRequest() = _executionTraceRequestLimit.constrained()
    /**
     * Attribute limits are returned without passing through the constraint applier.
     */
    override fun getExecutionTraceStoreAttributesLimit() = _executionTraceAttributesLimit

    // network logs
    override fun setNetworkEnabled(isEnabled: Boolean) { _networkFeature = isEnabled }
    override fun isNetworkFeatureEnabled() = _networkFeature
    /**
     * Network has no SDK flag here, so APM and the backend flag decide it.
     */
    override fun isNetworkEnabled() = isAPMEnabled() && _networkFeature
    override fun setNetworkGrpcInterceptionFeatureEnabled(isNetworkGrpcInterceptEnabled: Boolean) { _networkGrpcFeature = isNetworkGrpcInterceptEnabled }
    override fun isNetworkGrpcInterceptionFeatureEnabled() = _networkGrpcFeature
    override fun setNetworkGraphQlFeatureEnabled(isIsNetworkGraphQlEnabled: Boolean) { _networkGraphQlFeature = isIsNetworkGraphQlEnabled }
    override fun isNetworkGraphQlFeatureEnabled() = _networkGraphQlFeature
    override fun setNetworkLogsLimitPerRequest(requestLimit: Long) { _networkRequestLimit = requestLimit }
    override fun setNetworkLogsStoreLimit(cacheLimit: Long) { _networkStoreLimit = cacheLimit }
    override fun setNetworkLogsStoreAttributesLimit(networkLogsStoreAttributesLimit: Int) { _networkAttributesLimit = networkLogsStoreAttributesLimit }
    /**
     * Both network limits pass through constrained(). They default to 200 per request and 1000
     * stored.
     */
    override fun getNetworkLogsRequestLimit() = _networkRequestLimit.constrained()
    override fun getNetworkLogsCacheLimit() = _networkStoreLimit.constrained()
    override fun getNetworkLogsStoreAttributesLimit() = _networkAttributesLimit
    /**
     * The W3C answers come from the library-level interception provider and are false whenever it
     * is absent.
     */
    override fun isW3CNetworkExternalTraceIdEnabled() = networkInterceptionConfigurationProvider?.isW3CNetworkExternalTraceIdEnabled ?: false
    override fun isAttachingGeneratedW3CExternalTraceIdFeatureAvailable() =
        networkInterceptionConfigurationProvider?.isAttachingGeneratedW3CExternalTraceIdFeatureAvailable() ?: false
    override fun isAttachingGeneratedW3CExternalTraceIdEnabled() =
        networkInterceptionConfigurationProvider?.isAttachingGeneratedW3CExternalTraceIdEnabled ?: false
    override fun isAttachingCapturedW3CExternalTraceIdFeatureAvailable() =
        networkInterceptionConfigurationProvider?.isAttachingCapturedW3CExternalTraceIdFeatureAvailable() ?: false
    override fun isAttachingCapturedW3CExternalTraceIdEnabled() =
        networkInterceptionConfigurationProvider?.isAttachingCapturedW3CExternalTraceIdEnabled ?: false

    // experiments
    override fun setExperimentsFeatureEnabled(isEnabled: Boolean) { _experimentsFeature = isEnabled }
    /**
     * This getter already includes the APM check, unlike isFragmentSpansFeatureEnabled, which
     * returns only the flag.
     */
    override fun isExperimentsFeatureEnabled() = isAPMEnabled() && _experimentsFeature
    override fun resetExperimentsFeatureEnabledFlag() = experimentsFeaturePref.clear()
    override fun setExperimentsLimitPerRequest(experimentsPerRequestLimit: Int) { _experimentsRequestLimit = experimentsPerRequestLimit }
    /**
     * Int-typed and constrained directly, without the Long round trip.
     */
    override fun getExperimentsLimitPerRequest() = limitApplier.applyConstraints(_experimentsRequestLimit)
    override fun resetExperimentsLimitPerRequest() = experimentsRequestLimitPref.clear()

    // fragment spans
    override fun getFragmentSpansStoreLimit() = limitApplier.applyConstraints(_fragmentSpansStoreLimit)
    override fun setFragmentSpansStoreLimit(_fragmentSpansStoreLimit: Int) { this._fragmentSpansStoreLimit = _fragmentSpansStoreLimit }
    override fun resetFragmentSpansStoreLimit() = fragmentSpansStoreLimitPref.clear()
    override fun getFragmentSpansLimitPerRequest() = limitApplier.applyConstraints(_fragmentSpansRequestLimit)
    override fun setFragmentSpansLimitPerRequest(fragmentSpansLimitPerRequest: Int) { _fragmentSpansRequestLimit = fragmentSpansLimitPerRequest }
    override fun resetFragmentSpansLimitPerRequest() = fragmentSpansRequestLimitPref.clear()
    override fun setFragmentSpansFeatureEnabledFlag(isFeatureEnabled: Boolean) { _fragmentSpansFeature = isFeatureEnabled }
    override fun resetFragmentSpansFeatureEnabledFlag() = fragmentSpansFeaturePref.clear()
    override fun isFragmentSpansFeatureEnabled() = _fragmentSpansFeature
    /**
     * Needs APM, the backend flag and the app flag together.
     */
    override fun isFragmentSpansEnabled() = isAPMEnabled() && _fragmentSpansFeature && _fragmentSpansSdk
    override fun setFragmentSpansSDKEnabled(isSDKEnabled: Boolean) { _fragmentSpansSdk = isSDKEnabled }

    companion object {
        const val COLD = "cold"
        const val HOT = "hot"
        const val WARM = "warm"
        /**
         * Fixes the keys present in every launch map. A type outside this list has no property.
         */
        private val LAUNCH_TYPES = listOf(COLD, HOT, WARM)
    }
}
