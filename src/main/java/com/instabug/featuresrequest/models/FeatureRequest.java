/*
 * Holds one feature request with the user's vote on it, and converts it to and from a JSON string.
 * toJson writes every field, with the vote status stored by its enum name. fromJson requires "id"
 * and falls back to defaults for the other keys. The activity, the details fragment and the
 * pending-votes table pass the object along as this JSON.
 */
package com.instabug.featuresrequest.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A feature request with the user's vote on it. It travels as JSON to the screen and to the
 * pending-votes table.
 */
public class FeatureRequest {

    /**
     * Stored by name in the JSON, so renaming a constant makes text stored earlier fail in
     * valueOf.
     */
    public enum UserVoteStatus {
        NOTHING, USER_VOTED_UP, USER_UN_VOTED
    }

    private long featureId;
    private String title = "";
    private String description = "";
    private int likesCount;
    private boolean liked;
    private boolean completed;
    /**
     * Starts as NOTHING. The constructor does not take it, so fromJson sets it afterwards.
     */
    private UserVoteStatus userVoteStatus = UserVoteStatus.NOTHING;

    /**
     * title and description are assigned as given, so passing null replaces the empty-string
     * defaults.
     */
    public FeatureRequest(long featureId, String title, String description, int likesCount, boolean liked, boolean completed) {
        this.featureId = featureId;
        this.title = title;
        this.description = description;
        this.likesCount = likesCount;
        this.liked = liked;
        this.completed = completed;
    }

    public long getFeatureId() {
        return featureId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isCompleted() {
        return completed;
    }

    public UserVoteStatus getUserVoteStatus() {
        return userVoteStatus;
    }

    public void setUserVoteStatus(UserVoteStatus userVoteStatus) {
        this.userVoteStatus = userVoteStatus;
    }

    public String toJson() throws JSONException {
        return new JSONObject()
                .put("id", featureId)
                .put("title", title)
                .put("description", description)
                .put("likes_count", likesCount)
                .put("liked", liked)
                .put("completed", completed)
                .put("ib_user_vote_status", userVoteStatus.name())
                .toString();
    }

    /**
     * Malformed text or a missing "id" throws JSONException. Missing optional keys give an empty
     * string, 0 or false.
     */
    public static FeatureRequest fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        FeatureRequest featureRequest = new FeatureRequest(object.getLong("id"), object.optString("title"),
                object.optString("description"), object.optInt("likes_count"), object.optBoolean("liked"),
                object.optBoolean("completed"));
        // A missing status means NOTHING. An unknown name makes valueOf throw
        // IllegalArgumentException.
        featureRequest.setUserVoteStatus(UserVoteStatus.valueOf(object.optString("ib_user_vote_status", UserVoteStatus.NOTHING.name())));
        return featureRequest;
    }
}
