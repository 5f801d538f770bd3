/*
 * Represents one targeting rule as three strings (key, operator and value) and converts lists of
 * rules to and from JSON arrays. The static fromJson builds each element by turning the array item
 * back into a string and parsing it through the instance fromJson. The static toJson does the
 * reverse, parsing each instance's JSON string into an object before adding it to the array.
 */
package com.instabug.survey.common.models;

import com.instabug.library.internal.storage.cache.Cacheable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Condition implements Cacheable, Serializable {
    private String key;
    private String operator;
    private String value;

    /**
     * Entries keep the array's order, and a non-object element makes getJSONObject throw, so the
     * whole list fails rather than skipping that element.
     */
    public static ArrayList<Condition> fromJson(JSONArray jsonArray) throws JSONException {

        ArrayList<Condition> primitivesList = new ArrayList<Condition>();

        for (int i = 0; i < jsonArray.length(); i++) {
            // Extract out the primitive object
            Condition primitive = new Condition();
            JSONObject primitiveJsonObject = jsonArray.getJSONObject(i);
            primitive.fromJson(primitiveJsonObject.toString());
            primitivesList.add(primitive);
        }

        return primitivesList;
    }

    public static JSONArray toJson(ArrayList<Condition> primitive) throws JSONException {

        JSONArray result = new JSONArray();
        // A null list gives an empty JSON array instead of failing.
        if (primitive != null) {
            for (int i = 0; i < primitive.size(); i++) {
                result.put(new JSONObject(primitive.get(i).toJson()));
            }
        }
        return result;
    }

    public String getKey() {
        return key;
    }

    public String getOperator() {
        return operator;
    }

    public String getValue() {
        return value;
    }

    public Condition setKey(String key) {
        this.key = key;
        return this;
    }

    public Condition setOperator(String operator) {
        this.operator = operator;
        return this;
    }

    public Condition setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public String toString() {
        // For example, key "os", operator "equal" and value "14" produce "(key: os) equal (value:
        // 14)".
        return "(key: " + key + ") " + operator + " (value: " + value + ")";
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // JSONObject.put with a null value removes the key, so unset fields are left out of the
        // output instead of being written as null.
        jsonObject.put("key", getKey()).put("value", value).put("operator", operator);
        return jsonObject.toString();
    }

    @Override
    public void fromJson(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        // Absent keys leave the field unchanged, so parsing into a new instance leaves those
        // fields null.
        if (jsonObject.has("key")) {
            this.setKey(jsonObject.getString("key"));
        }
        if (jsonObject.has("value")) {
            this.setValue(jsonObject.getString("value"));
        }
        if (jsonObject.has("operator")) {
            this.setOperator(jsonObject.getString("operator"));
        }
    }
}
