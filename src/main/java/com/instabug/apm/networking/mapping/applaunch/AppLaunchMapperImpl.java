/*
 * Serializes cached app launch records into JSON for sync: toJsonArray maps each record through
 * toJson in list order, and toJson writes short keys for type, start time, duration and screen
 * name, plus a stage map when one is present.
 */
package com.instabug.apm.networking.mapping.applaunch;

import com.instabug.apm.cache.model.AppLaunchCacheModel;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLaunchMapperImpl implements AppLaunchMapper {
    public JSONObject toJson(AppLaunchCacheModel appLaunch) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("t", appLaunch.getType());
        json.put("st", appLaunch.getStartTime());
        json.put("dmus", appLaunch.getDuration());
        json.put("sn", appLaunch.getScreenName());
        Map<String, String> stages = appLaunch.getStages();
        // The stgs key is added only when there is at least one stage, so a null or empty map
        // leaves it out.
        if (stages != null && stages.size() > 0) {
            JSONObject data = new JSONObject();
            for (Map.Entry<String, String> stage : stages.entrySet()) {

                String value = stage.getValue();

                String key = stage.getKey();

                // Stage values that parse as a long are stored as numbers, so "1500" becomes 1500,
                // while "1.5" or "cold" stay strings; a null value makes parseLong throw
                // NumberFormatException and falls through to the string branch.
                try {
                    long longValue = Long.parseLong(value);
                    data.put(key, longValue);
                } catch (NumberFormatException e) {
                    data.put(key, value);
                }
            }

            json.put("stgs", data);
        }
        return json;
    }

    @Override
    public JSONArray toJsonArray(List<AppLaunchCacheModel> appLaunchList) throws JSONException {
        JSONArray data = new JSONArray();
        for (AppLaunchCacheModel appLaunch : appLaunchList) {
            data.put(toJson(appLaunch));
        }
        return data;
    }
}
