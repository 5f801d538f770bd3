/*
 * Declares two conversions of cached session models: one into a JSON array of session objects, and
 * one into string-keyed per-session data.
 */
package com.instabug.apm.networking.mapping.sessions;

import com.instabug.apm.cache.model.SessionCacheModel;
import com.instabug.library.model.v3Session.IBGSessionData;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public interface SessionMapper {

    JSONArray toJsonArray(List<SessionCacheModel> models) throws JSONException;

    Map<String, IBGSessionData> toSessionData(List<SessionCacheModel> models) throws JSONException;

}
