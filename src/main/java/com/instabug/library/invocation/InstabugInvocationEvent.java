package com.instabug.library.invocation;

/** What the reporter does to open the SDK. */
public enum InstabugInvocationEvent {
    NONE, SHAKE, SCREENSHOT, TWO_FINGER_SWIPE_LEFT, FLOATING_BUTTON
}
