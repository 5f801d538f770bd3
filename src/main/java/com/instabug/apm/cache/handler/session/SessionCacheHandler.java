/*
 * Defines the storage contract for APM session records: creating them from core sessions, tracking
 * their sync status for sending, and looking them up, updating or removing them by core session id
 * or by position relative to another session.
 */
package com.instabug.apm.cache.handler.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.SessionCacheModel;
import com.instabug.library.model.common.Session;

import java.util.List;

public interface SessionCacheHandler {

    /**
     * May return null, so callers must check the result before using it.
     */
    @Nullable
    SessionCacheModel insert(@NonNull Session session);

    @Nullable
    List<SessionCacheModel> getReadyToBeSentSessions();

    void changeSessionSyncStatus(@NonNull List<String> sessionIds, int newSyncStatus);

    int trimSessions(int maxRows);

    int updateEndReason(String sessionId, long duration, int endReason);

    int update(SessionCacheModel session);

    List<SessionCacheModel> queryByCoreIds(@NonNull List<String> ids);

    void deleteByCoreIds(List<String> ids);

    void deleteSessionsBySyncStatus(int syncStatus);

    SessionCacheModel getNextSession(String sessionId);

    SessionCacheModel getPreviousSession(String sessionId);
}
