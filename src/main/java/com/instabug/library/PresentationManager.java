/*
 * Posts the SDK's screens to the main thread through one shared instance, and keeps a flag of
 * whether a notification is on screen.
 */
package com.instabug.library;

import com.instabug.library.util.threading.PoolProvider;

/** Shows the SDK's screens over the app, on the main thread. */
public class PresentationManager {

    private static final PresentationManager INSTANCE = new PresentationManager();

    public static PresentationManager getInstance() {
        return INSTANCE;
    }

    public void show(Runnable presentation) {
        PoolProvider.postMainThreadTask(presentation);
    }

    /**
     * Volatile, so a write from any thread is seen by the next read on another; only
     * setNotificationShowing changes it.
     */
    private volatile boolean notificationShowing;

    public boolean isNotificationShowing() {
        return notificationShowing;
    }

    public void setNotificationShowing(boolean showing) {
        notificationShowing = showing;
    }
}
