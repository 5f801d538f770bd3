package com.instabug.library;

/** A feature of the SDK, named by its key (e.g. "IN_APP_MESSAGING"), and its state. */
public final class Feature {

    private Feature() {
    }

    public enum State {
        ENABLED, DISABLED
    }
}
