package com.instabug.library;

/** Whether the app has the SDK on or off. */
public enum InstabugState {
    ENABLED, DISABLED
}
