/*
 * Sends each message to Android's log and keeps a timestamped copy in one shared list guarded by
 * the class lock; getLogs hands out a copy, not the list itself.
 */
package com.instabug.library.logging;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own log lines, kept (newest last, at most {@link #MAX_LOGS}) to go with its reports.
 */
public final class InstabugLog {

    static final int MAX_LOGS = 1000;
    private static final String TAG = "IBG-UserLog";
    private static final List<String> logs = new ArrayList<>();

    private InstabugLog() {
    }

    public static void e(String message) {
        Log.e(TAG, message);
        add("e", message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
        add("i", message);
    }

    private static synchronized void add(String level, String message) {
        // At 1000 lines the oldest is dropped before adding, so the list never grows past the cap.
        if (logs.size() == MAX_LOGS) logs.remove(0);
        // Each kept line is the millis, the level letter and the message, space-separated.
        logs.add(System.currentTimeMillis() + " " + level + " " + message);
    }

    public static synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }
}
