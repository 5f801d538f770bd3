/*
 * Keeps the crash uploader's timestamps and rate limit as longs in the crash preferences. Without
 * preferences, reads give 0 and writes do nothing.
 */
package com.instabug.crash.settings;

import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.instabug.library.util.TimeUtils;

import static com.instabug.commons.preferences.CrashPrefPropertyKt.getCrashesPreferences;

/** Crash upload bookkeeping kept in the crash preferences: request times and the rate limit. */
public class CrashSettings {
    private static final String LAST_REQUEST_STARTED_AT = "crashes_last_request_started_at";
    private static final String LAST_CRASH_TIME = "crashes_last_crash_time";
    private static final String LIMITED_UNTIL = "crashes_limited_until";
    private static CrashSettings instance;

    /**
     * Created lazily under the class lock, so all callers share one instance.
     */
    public static synchronized CrashSettings getInstance() {
        if (instance == null) instance = new CrashSettings();
        return instance;
    }

    private long get(String key) {
        SharedPreferences prefs = getCrashesPreferences();
        return prefs == null ? 0 : prefs.getLong(key, 0);
    }

    private void put(String key, long value) {
        SharedPreferences prefs = getCrashesPreferences();
        // apply writes to disk asynchronously, but the in-memory preferences hold the new value at
        // once.
        if (prefs != null) prefs.edit().putLong(key, value).apply();
    }

    public long getLastRequestStartedAt() {
        return get(LAST_REQUEST_STARTED_AT);
    }

    public void setLastRequestStartedAt(long time) {
        put(LAST_REQUEST_STARTED_AT, time);
    }

    public long getLastCrashTime() {
        return get(LAST_CRASH_TIME);
    }

    public void setLastCrashTime(long time) {
        put(LAST_CRASH_TIME, time);
    }

    /** The seconds left of the rate limit (0 when not limited). */
    public int getLimitedUntil() {
        // Example: a limit ending 90,500 ms from now gives 90 seconds, and one that has already
        // passed gives 0.
        return (int) Math.max(0, (get(LIMITED_UNTIL) - TimeUtils.currentTimeMillis()) / 1000);
    }

    /** Starts a rate limit of {@code periodSeconds} from the last request. */
    public void setLimitedUntil(int periodSeconds) {
        // The uploader clears the start time after a successful report, so later failures count
        // from now. E.g. a report started at T with a 60-second period is limited until T +
        // 60,000.
        long start = getLastRequestStartedAt() == 0 ? TimeUtils.currentTimeMillis() : getLastRequestStartedAt();
        put(LIMITED_UNTIL, start + periodSeconds * 1000L);
    }

    public boolean isRateLimited() {
        long until = get(LIMITED_UNTIL);
        // A stored 0 means no limit has been set.
        return until != 0 && TimeUtils.currentTimeMillis() < until;
    }
}
