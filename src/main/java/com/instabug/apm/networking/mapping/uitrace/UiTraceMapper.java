/*
 * Declares conversion of a list of cached UI traces into a JSON array.
 */
package com.instabug.apm.networking.mapping.uitrace;

import com.instabug.apm.cache.model.UiTraceCacheModel;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public interface UiTraceMapper {
    JSONArray toJsonArray(List<UiTraceCacheModel> uiTraces) throws JSONException;
}
