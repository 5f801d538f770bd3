package com.instabug.library;

/**
 * Marks the SDK's own activities so they can be told apart from the host app's.
 */
public interface _InstabugActivity {
}
