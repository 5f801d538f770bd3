package com.instabug.library.core.eventbus;

import com.instabug.library.InstabugState;
import com.instabug.library.core.eventbus.instabugeventbus.InstabugEventBus;

/** Tells when the app turns the SDK on or off. */
public class InstabugStateEventBus extends InstabugEventBus<InstabugState> {

    private static final InstabugStateEventBus INSTANCE = new InstabugStateEventBus();

    public static InstabugStateEventBus getInstance() {
        return INSTANCE;
    }
}
