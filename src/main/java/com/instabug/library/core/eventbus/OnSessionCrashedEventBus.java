package com.instabug.library.core.eventbus;

import com.instabug.library.core.eventbus.instabugeventbus.InstabugEventBus;

/** Tells, with the session's id, that the running session ended in a crash. */
public class OnSessionCrashedEventBus extends InstabugEventBus<String> {

    private static final OnSessionCrashedEventBus INSTANCE = new OnSessionCrashedEventBus();

    public static OnSessionCrashedEventBus getInstance() {
        return INSTANCE;
    }
}
