package com.instabug.apm.handler.session;

import com.instabug.library.model.common.Session;

public interface APMSessionObserver {
    /**
     * This method will be invoked upon starting a new session.
     *
     * @param previousSession the previous session
     * @param currentSession  the current session.
     */
    void onNewSessionStarted(Session previousSession, Session currentSession);
}
