package com.instabug.library.core.eventbus;

/** Told when an activity of the app resumes or pauses. */
public interface DefaultActivityLifeCycleEventHandler {

    void handleActivityResumed();

    void handleActivityPaused();
}
