/*
 * Holds the announcements' download link and converts it to and from the "download_links" JSON
 * key.
 */
package com.instabug.survey.announcements.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementConfig implements Serializable {

    private DownloadLink downloadLink;

    public static AnnouncementConfig fromJson(JSONObject jsonObject) {
        // A null input gives a null config. A missing or non-object "download_links" still returns
        // a config whose link is null.
        if (jsonObject == null) return null;
        AnnouncementConfig announcementConfig = new AnnouncementConfig();

        try {
            announcementConfig.setDownloadLink(DownloadLink.fromJson(jsonObject.getJSONObject("download_links")));
        } catch (JSONException e) {
            // Caused by jsonObject, which doesn't have "download_links" value
        }
        return announcementConfig;
    }

    public static JSONObject toJson(AnnouncementConfig announcementConfig) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // A null config or null link produces an empty JSON object instead of failing.
        if (announcementConfig != null && announcementConfig.getDownloadLink() != null) {
            jsonObject.put("download_links", DownloadLink.toJson(announcementConfig.getDownloadLink()));
        }

        return jsonObject;
    }

    public DownloadLink getDownloadLink() {
        return downloadLink;
    }

    public void setDownloadLink(DownloadLink downloadLink) {
        this.downloadLink = downloadLink;
    }
}
