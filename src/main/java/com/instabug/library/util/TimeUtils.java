package com.instabug.library.util;

/** The clock the SDK reads. */
public final class TimeUtils {

    private TimeUtils() {
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /** Whether at least {@code periodMillis} passed since {@code sinceMillis}. */
    public static boolean hasXHoursPassed(long sinceMillis, long periodMillis) {
        return currentTimeMillis() - sinceMillis >= periodMillis;
    }
}
