/*
 * Persists per-announcement asset state in the surveys SharedPreferences, writing one status int
 * per announcement and one file path per announcement feature, each under a key built from the
 * ids. Writes are skipped silently when the preferences are unavailable, and apply() commits them
 * asynchronously.
 */
package com.instabug.survey.announcements.cache;

import android.content.SharedPreferences;

import com.instabug.survey.preferences.PreferencesKt;

/** Records the announcements' downloaded assets and their download status (0 none, 1 done, 2 failed). */
public final class AnnouncementCacheManager {

    private AnnouncementCacheManager() {
    }

    public static void updateAssetStatus(long announcementId, int status) {
        SharedPreferences preferences = PreferencesKt.getSurveysPreferences();
        if (preferences != null) preferences.edit().putInt("announcement_assets_status_" + announcementId, status).apply();
    }

    public static void insertAnnouncementAsset(long announcementId, long featureId, String path) {
        SharedPreferences preferences = PreferencesKt.getSurveysPreferences();
        if (preferences != null) preferences.edit().putString(key(announcementId, featureId), path).apply();
    }

    /**
     * For announcement 7 and feature 3 this gives "announcement_asset_7_3".
     */
    private static String key(long announcementId, long featureId) {
        return "announcement_asset_" + announcementId + "_" + featureId;
    }
}
