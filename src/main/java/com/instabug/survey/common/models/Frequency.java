package com.instabug.survey.common.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How often a survey or announcement may show: every {@link #getShowingInterval()} days
 * ({@link #SHOW_EVERY_INTERVAL}), once until the user acts on it ({@link #SHOW_ONCE}) or every time
 * ({@link #SHOW_EVERY_TIME}).
 */
public class Frequency implements Serializable {

    public static final int SHOW_EVERY_INTERVAL = 0;
    public static final int SHOW_ONCE = 1;
    public static final int SHOW_EVERY_TIME = 2;

    private int type = SHOW_ONCE;
    private int showingInterval = 30;

    public int getType() {
        return type;
    }

    public int getShowingInterval() {
        return showingInterval;
    }

    public boolean shouldShowOnce() {
        return type == SHOW_ONCE;
    }

    public boolean shouldShowEveryTime() {
        return type == SHOW_EVERY_TIME;
    }

    public static Frequency getFromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        Frequency frequency = new Frequency();
        frequency.type = object.optInt("type", SHOW_ONCE);
        frequency.showingInterval = object.optInt("showing_surveys_interval", frequency.showingInterval);
        return frequency;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("type", type).put("showing_surveys_interval", showingInterval);
    }
}
