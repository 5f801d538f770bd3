/*
 * Holds a survey's display trigger and converts it to and from JSON, keeping a missing user event
 * as null across the round trip.
 */
package com.instabug.survey.common.models;

import androidx.annotation.Nullable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/** What makes a survey show: a session start, or a named user event, after a delay in seconds. */
public class Trigger implements Serializable {

    @Nullable
    private String userEvent;
    private long after;

    @Nullable
    public String getUserEvent() {
        return userEvent;
    }

    public long getAfter() {
        return after;
    }

    public static Trigger getFromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        Trigger trigger = new Trigger();
        // No "user_event" key means null; toJson drops a null value the same way, so the round
        // trip keeps it null.
        trigger.userEvent = object.has("user_event") ? object.getString("user_event") : null;
        // A missing delay reads as 0.
        trigger.after = object.optLong("after");
        return trigger;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("user_event", userEvent).put("after", after);
    }
}
