package com.instabug.apm.handler.session;

import com.instabug.library.model.common.Session;

public interface APMSessionObserver {
    /**
     * This method will be invoked upon starting a new session.
     *
     * @param currentSession  the current session.
     * @param previousSession the previous session
     */
    void onNewSessionStarted(Session currentSession, Session previousSession);
}
