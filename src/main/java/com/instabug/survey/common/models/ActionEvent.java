/*
 * Records a single user action on a survey as an immutable event, and converts lists of these
 * events to and from JSON arrays, storing the type as its lower-case name.
 */
package com.instabug.survey.common.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Something the user did with a survey (shown, dismissed, submitted, rated) and when, in seconds. */
public class ActionEvent implements Serializable {

    public enum EventType {
        SHOW, DISMISS, SUBMIT, RATE
    }

    private final EventType eventType;
    private final long timestamp;
    /**
     * Ordinal of the event within its survey; Survey takes it from the interaction's event
     * counter.
     */
    private final int index;

    public ActionEvent(EventType eventType, long timestamp, int index) {
        this.eventType = eventType;
        this.timestamp = timestamp;
        this.index = index;
    }

    public EventType getEventType() {
        return eventType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Types are matched by upper-casing with Locale.ENGLISH, so "dismiss" becomes DISMISS whatever
     * the device locale; a missing event_type throws JSONException, while an unknown name makes
     * valueOf throw IllegalArgumentException.
     */
    public static ArrayList<ActionEvent> fromJson(JSONArray array) throws JSONException {
        ArrayList<ActionEvent> events = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            events.add(new ActionEvent(EventType.valueOf(json.getString("event_type").toUpperCase(Locale.ENGLISH)),
                    json.optLong("timestamp"), json.optInt("index")));
        }
        return events;
    }

    /**
     * A null list gives an empty array.
     */
    public static JSONArray toJson(ArrayList<ActionEvent> events) throws JSONException {
        JSONArray array = new JSONArray();
        if (events == null) return array;
        for (ActionEvent event : events) {
            array.put(new JSONObject().put("event_type", event.eventType.name().toLowerCase(Locale.ENGLISH))
                    .put("timestamp", event.timestamp).put("index", event.index));
        }
        return array;
    }
}
