/*
 * Wraps the single Android download link of an update announcement and converts it to and from a
 * JSON object keyed "android".
 */
package com.instabug.survey.announcements.models;

import androidx.annotation.Nullable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/** Where an update announcement sends the user to get the new version. */
public class DownloadLink implements Serializable {

    @Nullable
    private String android;

    @Nullable
    public String getAndroid() {
        return android;
    }

    public static DownloadLink fromJson(JSONObject json) {
        DownloadLink link = new DownloadLink();
        link.android = json.optString("android", null);
        return link;
    }

    /**
     * A null link value leaves the key out, so fromJson of the result gives null again.
     */
    public static JSONObject toJson(DownloadLink link) throws JSONException {
        return new JSONObject().put("android", link.android);
    }
}
