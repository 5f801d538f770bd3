/*
 * Maps announcement pages to and from JSON arrays, one object per page with its features under
 * "options", and hands each feature to NewFeature's package-private JSON methods.
 */
package com.instabug.survey.announcements.models;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A page of an announcement: a title and the new features it lists. */
public class AnnouncementItem implements Serializable {

    private long id;
    @Nullable
    private String title;
    /**
     * Starts empty so a page without "options" still yields a usable list; getNewFeatures hands
     * out this same list, not a copy.
     */
    private ArrayList<NewFeature> newFeatures = new ArrayList<>();

    public long getId() {
        return id;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    public List<NewFeature> getNewFeatures() {
        return newFeatures;
    }

    /**
     * A missing id reads as 0 and a missing title as null; a non-object element makes
     * getJSONObject throw, which aborts the whole parse.
     */
    public static ArrayList<AnnouncementItem> fromJson(JSONArray array) throws JSONException {
        ArrayList<AnnouncementItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            AnnouncementItem item = new AnnouncementItem();
            item.id = json.optLong("id");
            item.title = json.optString("title", null);
            JSONArray features = json.optJSONArray("options");
            for (int j = 0; features != null && j < features.length(); j++) {
                item.newFeatures.add(NewFeature.fromJson(features.getJSONObject(j)));
            }
            items.add(item);
        }
        return items;
    }

    /**
     * A null list yields an empty array; a null title is left out of the object, since put with a
     * null value removes the key, so it reads back as null.
     */
    public static JSONArray toJson(ArrayList<AnnouncementItem> items) throws JSONException {
        JSONArray array = new JSONArray();
        if (items == null) return array;
        for (AnnouncementItem item : items) {
            JSONArray features = new JSONArray();
            for (NewFeature feature : item.newFeatures) features.put(feature.toJson());
            array.put(new JSONObject().put("id", item.id).put("title", item.title).put("options", features));
        }
        return array;
    }
}
