/*
 * Keeps one process-wide holder around a SharedPreferences file for bug reporting, which it gets
 * through the core service locator. getInstance returns null until init has run, and each call to
 * init replaces the holder. Every accessor checks for missing preferences: getters then return
 * their default, and setters do nothing. Writes go through apply, so memory is updated at once and
 * the disk write happens asynchronously.
 */
package com.instabug.bug.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.instabug.library.internal.servicelocator.CoreServiceLocator;

/**
 * The bug reporting settings that outlive the app's process, in the bug reporting preferences.
 */
public class PersistableSettings {

    private static final String KEY_LAST_BUG_TIME = "last_bug_time";
    private static final String KEY_REPORT_CATEGORIES = "remote_report_categories";
    private static final String KEY_REPORT_CATEGORIES_FETCHED_AT = "report_categories_fetched_time";
    private static final String KEY_FIRST_RUN_AFTER_ENCRYPTOR_UPDATE = "first_run_after_encryptor_update";
    private static final String KEY_WELCOME_MESSAGE_SHOWN = "welcome_message_shown";

    @Nullable
    private static PersistableSettings persistableSettings;
    @Nullable
    private final SharedPreferences preferences;

    private PersistableSettings(Context context) {
        // The field is nullable, which is why every accessor below checks it before use.
        preferences = CoreServiceLocator.getInstabugSharedPreferences(context, "instabug_bug_reporting");
    }

    public static void init(Context context) {
        persistableSettings = new PersistableSettings(context);
    }

    @Nullable
    public static PersistableSettings getInstance() {
        return persistableSettings;
    }

    public long getLastBugTime() {
        // Returns 0 both when nothing was stored and when there are no preferences.
        return preferences == null ? 0 : preferences.getLong(KEY_LAST_BUG_TIME, 0);
    }

    public void setLastBugTime(long lastBugTime) {
        if (preferences != null) preferences.edit().putLong(KEY_LAST_BUG_TIME, lastBugTime).apply();
    }

    @Nullable
    public String getRemoteReportCategories() {
        return preferences == null ? null : preferences.getString(KEY_REPORT_CATEGORIES, null);
    }

    public void setRemoteReportCategories(@Nullable String reportCategories) {
        if (preferences != null) preferences.edit().putString(KEY_REPORT_CATEGORIES, reportCategories).apply();
    }

    public long getReportCategoriesLastFetchedTime() {
        return preferences == null ? 0 : preferences.getLong(KEY_REPORT_CATEGORIES_FETCHED_AT, 0);
    }

    public void setReportCategoriesLastFetchedTime(long time) {
        if (preferences != null) preferences.edit().putLong(KEY_REPORT_CATEGORIES_FETCHED_AT, time).apply();
    }

    public boolean isFirstRunAfterEncryptorUpdate() {
        // Reads true when there are no preferences or the flag was never written, so it counts as
        // a first run until false is stored.
        return preferences == null || preferences.getBoolean(KEY_FIRST_RUN_AFTER_ENCRYPTOR_UPDATE, true);
    }

    public void setFirstRunAfterEncryptorUpdate(boolean firstRun) {
        if (preferences != null) preferences.edit().putBoolean(KEY_FIRST_RUN_AFTER_ENCRYPTOR_UPDATE, firstRun).apply();
    }

    /** The welcome message was shown once on this install: it does not come again on its own. */
    public boolean isWelcomeMessageShown() {
        // With no preferences this reads false, and setWelcomeMessageShown has nowhere to write,
        // so the message can never be marked as shown.
        return preferences != null && preferences.getBoolean(KEY_WELCOME_MESSAGE_SHOWN, false);
    }

    public void setWelcomeMessageShown() {
        if (preferences != null) preferences.edit().putBoolean(KEY_WELCOME_MESSAGE_SHOWN, true).apply();
    }
}
