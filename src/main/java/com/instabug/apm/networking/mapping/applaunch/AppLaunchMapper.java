/*
 * Contract for turning a list of cached app launch records into a JSON array for sending.
 */
package com.instabug.apm.networking.mapping.applaunch;

import com.instabug.apm.cache.model.AppLaunchCacheModel;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public interface AppLaunchMapper {
    JSONArray toJsonArray(List<AppLaunchCacheModel> appLaunchList) throws JSONException;
}
