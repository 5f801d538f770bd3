/*
 * Bundles the data that decides when a survey applies: four rule lists (target audiences, custom
 * attributes, user events and action events), the operator joining them, a Trigger and a
 * Frequency. fromJson reads each section only when its key is present, so missing sections keep
 * their defaults: empty lists, a new Trigger and Frequency, and "and". toJson always writes all
 * seven keys. The static helpers parse a string into a new instance or turn an instance's
 * serialised string into a JSONObject. Unlike the other getters, getTargetAudiences filters the
 * stored list before returning it.
 */
package com.instabug.survey.common.models;

import com.instabug.library.internal.storage.cache.Cacheable;
import com.instabug.library.util.filters.Filters;
import com.instabug.survey.utils.SurveysFilterFunctions;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Target implements Cacheable, Serializable {

    /**
     * The initialisers give non-null defaults, so toJson works on a Target created without parsing
     * any JSON.
     */
    private ArrayList<Condition> targetAudiences = new ArrayList<>();
    private ArrayList<Condition> customAttributes = new ArrayList<>();
    private ArrayList<ActionEvent> actionEvents = new ArrayList<>();
    private ArrayList<Condition> userEvents = new ArrayList<>();
    private Trigger trigger = new Trigger();
    private Frequency frequency = new Frequency();
    private String conditionsOperator = "and";

    public static Target fromJsonString(String jsonString) throws JSONException {
        Target target = new Target();
        target.fromJson(jsonString);
        return target;
    }

    public static JSONObject toJson(Target target) throws JSONException {
        return new JSONObject(target.toJson());
    }

    @Override
    public void fromJson(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);

        // Target Audience
        if (jsonObject.has("primitive_types")) {
            // Audience conditions are read from the "primitive_types" key, and toJson writes them
            // back under that same key.
            this.setTargetAudiences(Condition.fromJson(jsonObject.getJSONArray("primitive_types")));
        }

        // Custom Attributes
        if (jsonObject.has("custom_attributes")) {
            this.setCustomAttributes(Condition.fromJson(jsonObject.getJSONArray("custom_attributes")));
        }

        // User Events
        if (jsonObject.has("user_events")) {
            this.setUserEvents(Condition.fromJson(jsonObject.getJSONArray("user_events")));
        }

        // Action Events
        if (jsonObject.has("events")) {
            this.setActionEvents(ActionEvent.fromJson(jsonObject.getJSONArray("events")));
        }

        // Condition Operator
        if (jsonObject.has("operator")) {
            this.setConditionsOperator(jsonObject.getString("operator"));
        }

        // Trigger
        if (jsonObject.has("trigger")) {
            // Trigger and Frequency are passed as re-serialised strings because their factory
            // methods take a JSON string rather than an object.
            this.setTrigger(Trigger.getFromJson(jsonObject.getJSONObject("trigger").toString()));
        }

        // Frequency
        if (jsonObject.has("frequency")) {
            this.setFrequency(Frequency.getFromJson(jsonObject.getJSONObject("frequency").toString()));
        }
    }

    public ArrayList<ActionEvent> getActionEvents() {
        return actionEvents;
    }

    public String getConditionsOperator() {
        return conditionsOperator;
    }

    public ArrayList<Condition> getCustomAttributes() {
        return customAttributes;
    }

    public Frequency getFrequency() {
        return frequency;
    }

    public ArrayList<Condition> getTargetAudiences() {
        // Passes the stored list through the filter from
        // SurveysFilterFunctions.knownInstabugConditions(), so callers see only the entries that
        // filter accepts, while toJson still writes the unfiltered field.
        return (ArrayList) Filters.applyOn(targetAudiences).apply(SurveysFilterFunctions.knownInstabugConditions()).thenGet();
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public ArrayList<Condition> getUserEvents() {
        return userEvents;
    }

    public void setActionEvents(ArrayList<ActionEvent> actionEvents) {
        this.actionEvents = actionEvents;
    }

    public void setConditionsOperator(String conditionsOperator) {
        this.conditionsOperator = conditionsOperator;
    }

    public void setCustomAttributes(ArrayList<Condition> customAttributes) {
        this.customAttributes = customAttributes;
    }

    public void setFrequency(Frequency frequency) {
        this.frequency = frequency;
    }

    public void setTargetAudiences(ArrayList<Condition> targetAudiences) {
        this.targetAudiences = targetAudiences;
    }

    public void setTrigger(Trigger trigger) {
        this.trigger = trigger;
    }

    public void setUserEvents(ArrayList<Condition> userEvents) {
        this.userEvents = userEvents;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // The raw targetAudiences field is written here instead of the filtered getter result, so
        // a round trip through fromJson and toJson keeps every audience condition.
        jsonObject.put("primitive_types", Condition.toJson(targetAudiences))
                .put("custom_attributes", Condition.toJson(customAttributes))
                .put("user_events", Condition.toJson(userEvents))
                .put("events", ActionEvent.toJson(actionEvents))
                .put("trigger", trigger.toJson())
                .put("frequency", frequency.toJson())
                .put("operator", getConditionsOperator());
        return jsonObject.toString();
    }
}
