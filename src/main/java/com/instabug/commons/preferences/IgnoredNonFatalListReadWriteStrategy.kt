/*
 * Stores a list of ignored non-fatals in shared preferences as one JSON array string. get turns
 * each array element into an IgnoredNonFatal through fromJson, and put builds the array from each
 * item's toJson output.
 */
package com.instabug.commons.preferences

import android.content.SharedPreferences

import com.instabug.crash.models.IgnoredNonFatal
import com.instabug.library.internal.sharedpreferences.ReadWriteStrategyPreferenceProperty
import com.instabug.library.util.InstabugSDKLogger

import org.json.JSONArray
import org.json.JSONObject

internal class IgnoredNonFatalListReadWriteStrategy :
    ReadWriteStrategyPreferenceProperty.ReadWriteStrategy<List<IgnoredNonFatal>?> {

    override fun SharedPreferences.get(
        key: String,
        defaultValue: List<IgnoredNonFatal>?
    ): List<IgnoredNonFatal>? {
        // A missing key gives defaultValue. Any parse failure, such as malformed JSON or an
        // element that is not an object, is logged and also gives defaultValue.
        return runCatching {
            getString(key, null)?.let {
                ArrayList<IgnoredNonFatal>().apply {
                    val arr = JSONArray(it)
                    for (i in 0 until arr.length()) {
                        add(
                            IgnoredNonFatal().apply {
                                fromJson(arr.getJSONObject(i).toString())
                            }
                        )
                    }

                }
            } ?: defaultValue

        }.onFailure {
            InstabugSDKLogger.e("IBG-CR", "something went wrong while getting the response from sharedpref${it.message}")
        }.getOrDefault(defaultValue)
    }

    override fun SharedPreferences.Editor.put(
        key: String,
        value: List<IgnoredNonFatal>?
    ): SharedPreferences.Editor {
        runCatching {
            // A null list writes a null string, which removes the key, so a later get returns the
            // default.
            value ?: putString(key, null)

            value?.let {
                val arr = JSONArray()
                it.forEach {
                    arr.put(JSONObject(it.toJson()))
                }
                putString(key, arr.toString())
            }

        }.onFailure {
            InstabugSDKLogger.e("IBG-CR", "something went wrong while putting the response from sharedpref${it.message}")

        }
        // The editor is returned even when encoding fails, so the caller's chain goes on and the
        // key is left unchanged by this edit.
        return this
    }
}
