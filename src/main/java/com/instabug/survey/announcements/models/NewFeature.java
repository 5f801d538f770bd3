/*
 * Holds one announced feature and converts it to and from JSON; both conversions are
 * package-private and serve AnnouncementItem for the entries of its "options" array.
 */
package com.instabug.survey.announcements.models;

import androidx.annotation.Nullable;

import java.io.Serializable;

/** One feature an announcement tells of, with its icon. */
public class NewFeature implements Serializable {

    private long id;
    @Nullable
    private String title;
    @Nullable
    private String description;
    @Nullable
    private String iconUrl;

    public long getId() {
        return id;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Absent keys leave the id at 0 and the texts null; the icon is read from "icon_url".
     */
    static NewFeature fromJson(org.json.JSONObject json) {
        NewFeature feature = new NewFeature();
        feature.id = json.optLong("id");
        feature.title = json.optString("title", null);
        feature.description = json.optString("description", null);
        feature.iconUrl = json.optString("icon_url", null);
        return feature;
    }

    /**
     * Null fields are dropped from the object by put, so they read back as null.
     */
    org.json.JSONObject toJson() throws org.json.JSONException {
        return new org.json.JSONObject().put("id", id).put("title", title).put("description", description).put("icon_url", iconUrl);
    }
}
