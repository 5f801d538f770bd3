package com.instabug.library.internal.storage.cache.db.contract.featuresrequest;

/**
 * Votes waiting to be sent (feature_request_votes): one row per feature, holding the feature
 * request as JSON with the vote to send.
 */
public final class FeatureRequestVoteEntry {

    public static final String TABLE_NAME = "feature_request_votes";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_FEATURE_REQUEST = "feature_request";

    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY, " + COLUMN_FEATURE_REQUEST + " TEXT NOT NULL)";

    private FeatureRequestVoteEntry() {
    }
}
