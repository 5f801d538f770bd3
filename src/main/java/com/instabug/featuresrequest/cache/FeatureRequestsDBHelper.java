/*
 * Stores pending feature votes as JSON rows keyed by feature id, through static methods
 * synchronized on the class. insert writes or replaces a row, retrieve parses every row back into
 * a FeatureRequest, and delete removes one feature's row. Each call opens the database through the
 * shared DatabaseManager.
 */
package com.instabug.featuresrequest.cache;

import android.database.Cursor;

import com.instabug.featuresrequest.models.FeatureRequest;
import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper;
import com.instabug.library.util.InstabugSDKLogger;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import static com.instabug.library.internal.storage.cache.db.contract.featuresrequest.FeatureRequestVoteEntry.COLUMN_FEATURE_REQUEST;
import static com.instabug.library.internal.storage.cache.db.contract.featuresrequest.FeatureRequestVoteEntry.COLUMN_ID;
import static com.instabug.library.internal.storage.cache.db.contract.featuresrequest.FeatureRequestVoteEntry.TABLE_NAME;

/**
 * The votes waiting to be sent. A feature has one pending vote: a new one replaces the old.
 */
public class FeatureRequestsDBHelper {

    public static synchronized void insert(FeatureRequest featureRequest) throws JSONException {
        // INSERT OR REPLACE turns a conflict on the feature id into a replacement, so the latest
        // vote's JSON is the one stored.
        database().execSQL("INSERT OR REPLACE INTO " + TABLE_NAME + " (" + COLUMN_ID + ", " + COLUMN_FEATURE_REQUEST + ") VALUES (?, ?)",
                new Object[]{featureRequest.getFeatureId(), featureRequest.toJson()});
    }

    public static synchronized List<FeatureRequest> retrieve() {
        List<FeatureRequest> featureRequests = new ArrayList<>();
        // Only the JSON column is requested, so it is column index 0. try-with-resources closes
        // the cursor.
        try (Cursor cursor = database().query(TABLE_NAME, new String[]{COLUMN_FEATURE_REQUEST}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // A row that fails to parse is logged and skipped, so one bad row does not stop
                // the read and the list can be shorter than the table.
                try {
                    featureRequests.add(FeatureRequest.fromJson(cursor.getString(0)));
                } catch (JSONException e) {
                    InstabugSDKLogger.e("IBG-FR", "Skipping an unreadable pending vote", e);
                }
            }
        }
        return featureRequests;
    }

    public static synchronized void delete(String featureId) {
        // Deletes nothing when no row has this id.
        database().delete(TABLE_NAME, COLUMN_ID + " = ?", new String[]{featureId});
    }

    private static SQLiteDatabaseWrapper database() {
        return DatabaseManager.getInstance().openDatabase();
    }
}
