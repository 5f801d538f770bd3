package com.instabug.library;

import com.instabug.library.core.CoreSessionManager;
import com.instabug.library.core.InstabugCore;

/** Starts and ends the core session for the session controllers. */
public final class CoreDelegate {

    private static final CoreDelegate INSTANCE = new CoreDelegate();

    private CoreDelegate() {
    }

    public static CoreDelegate getInstance() {
        return INSTANCE;
    }

    /**
     * @deprecated the core session follows the app's activities; only manual session control
     * (isManual true) or a change of that control starts it from here.
     */
    @Deprecated
    public void startSession(boolean isManual) {
        CoreSessionManager.start();
    }

    /** Starts the session the app's activities would have started (manual control was turned off). */
    public void startAutomaticSession() {
        if (InstabugCore.isAppOnForeground()) CoreSessionManager.start();
    }

    public void endSession() {
        CoreSessionManager.finish();
    }
}
