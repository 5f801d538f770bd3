/*
 * Declares conversion of a single UI loading model into a JSON object.
 */
package com.instabug.apm.networking.mapping.uiloading;

import com.instabug.apm.cache.model.UiLoadingModel;

import org.json.JSONException;
import org.json.JSONObject;

public interface  UiLoadingMapper {
    JSONObject toJson(UiLoadingModel uiLoadingModel) throws JSONException;
}
