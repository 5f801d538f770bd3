/*
 * Defines per-session counters kept in session metadata for each kind of APM record. For most
 * kinds there is a total count and a dropped count, both keyed by session id. Most kinds also have
 * a reset that takes no session id. The stored counts are read back through getSessionMetaData.
 */
package com.instabug.apm.cache.handler.session;

import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.SessionMetaData;

public interface SessionMetaDataCacheHandler {

    void addToTracesTotalCount(String sessionId, int count);

    void addToTracesDroppedCount(String sessionId, int count);

    void addToAppLaunchesTotalCount(String sessionId, int count);

    void addToAppLaunchesDroppedCount(String sessionId, int count);

    void addToNetworkLogsTotalCount(String sessionId, int count);

    void addToNetworkLogsDroppedCount(String sessionId, int count);

    void addToUITracesDroppedCount(String sessionId, int count);

    /**
     * The set methods store the given count as the new value, while the addTo methods take an
     * increment. For example, the network log migration passes 1 to addToNetworkLogsTotalCount for
     * each stored log.
     */
    void setAppFlowTotalCount(String sessionId, int count);

    void setExperimentsTotalCount(String sessionId, int count);

    void setAppFlowDroppedCount(String sessionId, int count);

    /**
     * Returns null when no metadata is available for the given session id.
     */
    @Nullable
    SessionMetaData getSessionMetaData(String sessionId);

    void resetTracesCounts();

    void resetAppLaunchesCounts();

    /**
     * This overload takes a session id, unlike the no-argument form above.
     */
    void resetAppLaunchesCounts(String sessionId);

    void resetExperimentsCount();

    void resetNetworkLogsCounts();

    void resetUITracesCounts();

    /**
     * Unlike the other addTo methods, this one returns a boolean.
     */
    boolean addToUITracesTotalCount(String sessionId, int count);

    void resetComposeSpansCounts();
    void addToComposeSpansTotalCount(String sessionId, int count);
    void addToComposeSpansDroppedCount(String sessionId, int count);

    void resetFragmentSpansCounts();

    void addToFragmentSpansTotalCount(String sessionId, int count);

    void addToFragmentSpansDroppedCount(String sessionId, int count);

    void resetWebViewTracesCounts();

    void addToWebViewTracesTotalCount(String sessionId, int count);

    void addToWebViewTracesDroppedCount(String sessionId, int count);
}
