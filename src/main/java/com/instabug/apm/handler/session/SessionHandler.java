package com.instabug.apm.handler.session;

import com.instabug.apm.cache.model.SessionCacheModel;
import com.instabug.library.model.common.Session;

import java.util.List;

public interface SessionHandler {

    /**
     * Retrieves all user sessions that are ready to be sent
     *
     * @return a list of all user sessions that are ready to be sent
     */
    List<SessionCacheModel> getReadyToBeSentSessions();

    /**
     * Retrieves a list of all user sessions which match the core session ids passed to it
     *
     * @param coreSessionIds list of sessions' core IDs to be retrieved
     * @return a list of all user sessions which match the core session ids passed to it
     */
    List<SessionCacheModel> getSessionsByCoreIds(List<String> coreSessionIds);

    /**
     * Delete all the sessions whose core IDs match the passed ones
     *
     * @param coreSessionId core IDs of the sessions to be deleted
     */
    void deleteSessionsByCoreIds(List<String> coreSessionId);

    /**
     * Delete a list of sessions which sync status match the one passed to it
     *
     * @param syncStatus sync status of all sessions to be deleted
     */
    void deleteSessionsBySyncStatus(int syncStatus);

    /**
     * Updates the end time and ending reason of a single session
     *
     * @param sessionId    session to be modified
     * @param endTime      session endtime
     * @param endingReason reason for ending the session
     */
    void updateSessionEndReason(String sessionId, long endTime, int endingReason);

    /**
     * Updates all user sessions which match the passed core IDs with the sync status passed by the user
     *
     * @param coreSessionIds list of sessions' core IDs to be updated
     * @param syncStatus     the new sync status to be applied
     */
    void changeSessionSyncStatus(List<String> coreSessionIds, int syncStatus);

    /**
     * Starts a user session.
     *
     * @param session current in-memory session.
     */
    void startSession(Session session);

    /**
     * Ends the current user session.
     *
     * @param endReason reason for ending the session
     */
    void endSession(int endReason);

    /**
     * Gets the current session core ID.
     *
     * @return session core ID
     */
    String getCurrentCoreSessionId();

    /**
     * Returns the current session.
     *
     * @return a {@link Session} session
     */
    Session getCurrentSession();

    /**
     * Looks up the id of a session existing before the one passed.
     *
     * @param context The id of the session which should not be considered for being "previous session"
     * @return the previous session id
     */
    String getPreviousSessionId(String context);

    /**
     * Looks up the session that comes after the passed one
     *
     * @param sessionId the id of the session whose next session is requested
     * @return {@link SessionCacheModel} of the next session
     */
    SessionCacheModel getNextSession(String sessionId);
}
