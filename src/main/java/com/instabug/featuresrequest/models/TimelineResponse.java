/*
 * Parses the "timeline" array of a response into TimelineObject items held in a list. A missing or
 * non-array "timeline" gives an empty list. An element that is not a JSON object makes the
 * constructor throw JSONException.
 */
package com.instabug.featuresrequest.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A feature's timeline as the backend sends it: {"timeline":[{"type","author","body","created_at"}]}.
 */
public class TimelineResponse {

    /**
     * Missing keys give empty strings, and 0 for created_at.
     */
    public static class TimelineObject {
        public final String type;
        public final String author;
        public final String body;
        public final long createdAt;

        TimelineObject(JSONObject object) {
            type = object.optString("type");
            author = object.optString("author");
            body = object.optString("body");
            createdAt = object.optLong("created_at");
        }
    }

    private final List<TimelineObject> timelineObjects = new ArrayList<>();

    public TimelineResponse(JSONObject response) throws JSONException {
        JSONArray timeline = response.optJSONArray("timeline");
        // The null check in the loop condition ends the loop at once when there is no array.
        for (int i = 0; timeline != null && i < timeline.length(); i++) {
            timelineObjects.add(new TimelineObject(timeline.getJSONObject(i)));
        }
    }

    /**
     * Returns the internal list, not a copy.
     */
    public List<TimelineObject> getTimelineObjects() {
        return timelineObjects;
    }
}
