/*
 * Converts feature flags between the model, JSON shapes and database rows. It can produce a
 * key/value object for one flag, experiment strings or a flat key-to-value object from a flags
 * array, and per-session arrays from a cursor.
 */
package com.instabug.library.featuresflags.mappers

import com.instabug.library.featuresflags.model.IBGFeatureFlag
import com.instabug.library.internal.storage.cache.dbv2.IBGCursor
import com.instabug.library.util.extenstions.getLong
import com.instabug.library.util.extenstions.getString
import org.json.JSONArray
import org.json.JSONObject

internal fun IBGFeatureFlag.asJsonObject(): JSONObject = JSONObject().apply {
    put("key", key)
    // With org.json, putting a null value removes the name, so a flag without a value yields an
    // object that holds only key.
    put("value", value)
}

internal fun featuresFlagsAsExperiments(ffArray: JSONArray): List<String> =
    mutableListOf<String>().apply {
        for (index in 0 until ffArray.length()) {
            with(ffArray.optJSONObject(index)) {
                val key = optString("key")
                // optString returns an empty string when the value is missing, so {"key":"beta"}
                // becomes beta and {"key":"dark","value":"on"} becomes dark -> on.
                val enhancedKey = optString("value").takeIf { it.isNotEmpty() }?.let {
                    // value is not empty: add it with "key -> value" style
                    "$key -> ${optString("value")}"
                } ?: key // value is empty: add as "key"
                add(enhancedKey)
            }
        }
    }

internal fun featuresFlagsAsJson(ffArray: JSONArray): JSONObject = JSONObject().apply {
    for (index in 0 until ffArray.length()) {
        with(ffArray.optJSONObject(index)) {
            // A later entry with the same key overwrites an earlier one.
            this@apply.put(
                optString("key"),
                optString("value")
            )
        }
    }
}

internal fun IBGCursor.toSessionsFeaturesFlags(): Map<Long, JSONArray> = hashMapOf<Long, JSONArray>().apply {
    while (moveToNext()) {
        val sessionSerial = getLong("session_serial")
        val featuresFlagsArray = getString("features_flags_array")
        val ffJsonArray = JSONArray(featuresFlagsArray)
        put(sessionSerial, ffJsonArray)
    }
    // The cursor is closed after the last row is read. A later row with the same serial replaces
    // the earlier one.
    close()
}
