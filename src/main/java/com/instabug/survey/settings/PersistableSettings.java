/*
 * Reads and writes four survey values in the SharedPreferences from the surveys' preferences
 * helper: a resolved country code, when that code was last fetched, when surveys were last
 * fetched, and whether survey files were migrated. Each getter reads straight from the
 * preferences, so an instance holds nothing but that reference. Each setter writes through
 * apply(), which updates the in-memory values at once and writes to disk in the background.
 */
package com.instabug.survey.settings;

import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.instabug.survey.preferences.PreferencesKt;

/** The surveys' settings kept across launches, in the surveys' preferences file. */
public class PersistableSettings {

    private static final String KEY_COUNTRY_CODE = "survey_resolve_country_code";
    private static final String KEY_COUNTRY_CODE_LAST_FETCH = "survey_resolve_country_code_last_fetch";
    private static final String KEY_LAST_FETCHED_AT = "last_survey_fetched_at";
    private static final String KEY_FILES_MIGRATED = "surveys_files_migrated";

    private final SharedPreferences preferences;

    /**
     * Only getInstance creates instances, and only with non-null preferences, so no method here
     * needs a null check.
     */
    private PersistableSettings(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /** The settings, or null while the SDK has no context to open them with. */
    @Nullable
    public static PersistableSettings getInstance() {
        SharedPreferences preferences = PreferencesKt.getSurveysPreferences();
        return preferences == null ? null : new PersistableSettings(preferences);
    }

    /**
     * Null until a code has been stored.
     */
    @Nullable
    public String getCountryCode() {
        return preferences.getString(KEY_COUNTRY_CODE, null);
    }

    public void setCountryCode(String countryCode) {
        preferences.edit().putString(KEY_COUNTRY_CODE, countryCode).apply();
    }

    /**
     * 0 until a fetch time has been stored.
     */
    public long getCountryCodeLastFetch() {
        return preferences.getLong(KEY_COUNTRY_CODE_LAST_FETCH, 0L);
    }

    public void setCountryCodeLastFetch(long lastFetch) {
        preferences.edit().putLong(KEY_COUNTRY_CODE_LAST_FETCH, lastFetch).apply();
    }

    /**
     * 0 until a fetch time has been stored.
     */
    public long getLastFetchedAt() {
        return preferences.getLong(KEY_LAST_FETCHED_AT, 0L);
    }

    public void setLastFetchedAt(long lastFetchedAt) {
        preferences.edit().putLong(KEY_LAST_FETCHED_AT, lastFetchedAt).apply();
    }

    /**
     * False until markSurveysFilesMigrated runs, and nothing here sets it back.
     */
    public boolean hasBeenMigrated() {
        return preferences.getBoolean(KEY_FILES_MIGRATED, false);
    }

    public void markSurveysFilesMigrated() {
        preferences.edit().putBoolean(KEY_FILES_MIGRATED, true).apply();
    }
}
