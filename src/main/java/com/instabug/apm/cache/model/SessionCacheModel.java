/*
 * Carries one APM session in cache form: fixed identity and timing values set at construction,
 * plus lists of the traces, spans, launches, flows and network logs recorded in it, attached later
 * through setters. It implements the core Session interface, so it can be read wherever a core
 * session is expected. The second constructor builds one from a core Session, and
 * getWebViewTraceTotalCount sums web-view counts across its UI traces.
 */
package com.instabug.apm.cache.model;

import com.instabug.apm.appflow.model.AppFlowCacheModel;
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel;
import com.instabug.apm.model.APMNetworkLog;
import com.instabug.library.model.common.Session;

import java.util.List;

public class SessionCacheModel implements Session {

    /**
     * The APM session id returned by getId; the core session's own id is kept apart in coreId.
     */
    private final String id;
    private final String coreId;
    private final String os;
    private final String appVersion;
    private final String uuid;
    private final long duration;
    private final long startTimestampMicros;
    private final long startNanoTime;
    private final String coreSessionVersion;
    private final int terminationStatusCode;
    /**
     * The only scalar field that is not final; the core-session constructor sets it to -1.
     */
    private int syncStatus;

    /**
     * Each child list, the metadata and the experiments stay null until their setter is called, so
     * callers of the getters must handle null.
     */
    private List<ComposeSpansCacheModel> composeSpans;
    private List<UiTraceCacheModel> uiTraces;
    private List<FragmentSpansCacheModel> fragmentSpans;
    private List<AppLaunchCacheModel> appLaunches;
    private List<AppFlowCacheModel> appFlows;
    private List<APMNetworkLog> networkLogs;
    private List<ExecutionTraceCacheModel> executionTraces;
    private SessionMetaData sessionMetaData;
    private List<String> experiments;

    /**
     * Stores every value as given with no checks, so nulls and negative numbers pass through
     * unchanged.
     */
    public SessionCacheModel(String id, String coreId, String os, String appVersion, String uuid, long duration, long startTimestampMicros, long startNanoTime, String coreSessionVersion, int terminationStatusCode, int syncStatus) {
        this.id = id;
        this.coreId = coreId;
        this.os = os;
        this.appVersion = appVersion;
        this.uuid = uuid;
        this.duration = duration;
        this.startTimestampMicros = startTimestampMicros;
        this.terminationStatusCode = terminationStatusCode;
        this.startNanoTime = startNanoTime;
        this.syncStatus = syncStatus;
        this.coreSessionVersion = coreSessionVersion;
    }

    /**
     * Wraps a core session under a new APM id: the core session's id becomes coreId, a null app
     * version becomes an empty string, duration starts at 0, and termination status and sync
     * status both start at -1.
     */
    public SessionCacheModel(String sessionId, Session session) {
        this(sessionId,
                session.getId(), // Core Session Id
                session.getOs(),
                session.getAppVersion() != null ? session.getAppVersion() : "",
                session.getUuid(),
                0,
                session.getStartTimestampMicros(),
                session.getStartNanoTime(),
                session.getVersion(),
                -1, // Default Termination Status Code
                -1 // Default Sync Status
        );
    }

    public List<AppFlowCacheModel> getAppFlows() {
        return appFlows;
    }

    public List<AppLaunchCacheModel> getAppLaunches() {
        return appLaunches;
    }

    @Override
    public String getAppVersion() {
        return appVersion;
    }

    public List<ComposeSpansCacheModel> getComposeSpans() {
        return composeSpans;
    }

    public String getCoreId() {
        return coreId;
    }

    /**
     * Zero for any instance built from a core session, since that constructor passes 0.
     */
    public long getDuration() {
        return duration;
    }

    public List<ExecutionTraceCacheModel> getExecutionTraces() {
        return executionTraces;
    }

    public List<String> getExperiments() {
        return experiments;
    }

    public List<FragmentSpansCacheModel> getFragmentSpans() {
        return fragmentSpans;
    }

    @Override
    public String getId() {
        return id;
    }

    public List<APMNetworkLog> getNetworkLogs() {
        return networkLogs;
    }

    @Override
    public String getOs() {
        return os;
    }

    public SessionMetaData getSessionMetaData() {
        return sessionMetaData;
    }

    @Override
    public long getStartNanoTime() {
        return startNanoTime;
    }

    @Override
    public long getStartTimestampMicros() {
        return startTimestampMicros;
    }

    public int getTerminationStatusCode() {
        return terminationStatusCode;
    }

    public List<UiTraceCacheModel> getUiTraces() {
        return uiTraces;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    /**
     * Returns the core session version passed at construction, not the app version.
     */
    @Override
    public String getVersion() {
        return coreSessionVersion;
    }

    /**
     * Sums getWebViewTraceCount over the UI traces, skipping null entries and returning 0 when the
     * list itself is null; for example, traces counting 2, null and 3 give 5.
     */
    public int getWebViewTraceTotalCount() {
        int totalCount = 0;
        if (uiTraces == null)
            return totalCount;
        for (UiTraceCacheModel uiTrace : uiTraces) {
            if (uiTrace == null) continue;
            totalCount += uiTrace.getWebViewTraceCount();
        }

        return totalCount;
    }

    public void setAppFlows(List<AppFlowCacheModel> appFlows) {
        this.appFlows = appFlows;
    }

    public void setAppLaunches(List<AppLaunchCacheModel> appLaunches) {
        this.appLaunches = appLaunches;
    }

    public void setComposeSpans(List<ComposeSpansCacheModel> composeSpans) {
        this.composeSpans = composeSpans;
    }

    public void setExecutionTraces(List<ExecutionTraceCacheModel> executionTraces) {
        this.executionTraces = executionTraces;
    }

    public void setExperiments(List<String> experiments) {
        this.experiments = experiments;
    }

    public void setFragmentSpans(List<FragmentSpansCacheModel> fragmentSpans) {
        this.fragmentSpans = fragmentSpans;
    }

    public void setNetworkLogs(List<APMNetworkLog> networkLogs) {
        this.networkLogs = networkLogs;
    }

    public void setSessionMetaData(SessionMetaData sessionMetaData) {
        this.sessionMetaData = sessionMetaData;
    }

    public void setUiTraces(List<UiTraceCacheModel> uiTraces) {
        this.uiTraces = uiTraces;
    }
}
