package com.instabug.apm.networking.mapping.networklog;

import com.instabug.apm.model.APMNetworkLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Handles the mapping from {@link APMNetworkLog} to a {@link JSONArray}
 */
public interface APMNetworkLogMapper {

    JSONArray toJsonArray(List<APMNetworkLog> networkLogs) throws JSONException;
}
