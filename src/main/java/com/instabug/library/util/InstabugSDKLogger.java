/*
 * Static logging front for the SDK. Each level method writes to logcat and then passes the same
 * tag and the raw message to DiskLogWriter, with a one-letter level code. For logcat, the message
 * is wrapped in String.valueOf, so a null message prints as "null". The disk writer still receives
 * the original, possibly null, message.
 */
package com.instabug.library.util;

import android.util.Log;

import com.instabug.library.logging.disklogs.DiskLogWriter;

/**
 * The SDK's own log lines, to logcat, each under its tag.
 */
public final class InstabugSDKLogger {

    private InstabugSDKLogger() {
    }

    public static void v(String tag, String message) {
        Log.v(tag, String.valueOf(message));
        DiskLogWriter.log("V", tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
        DiskLogWriter.log("D", tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
        DiskLogWriter.log("I", tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
        DiskLogWriter.log("W", tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
        DiskLogWriter.log("E", tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        // The throwable goes only to logcat; the disk log gets the message text alone, without the
        // stack trace.
        Log.e(tag, String.valueOf(message), throwable);
        DiskLogWriter.log("E", tag, message);
    }
}
