/*
 * Formats a feature-flag JSON object as "key -> value" when its value is non-empty, otherwise as
 * just the key.
 */
package com.instabug.library.featuresflags

import org.json.JSONObject

object HelperMethods {

    @JvmStatic
    fun formatFeaturesFlagList(ibgFeatureFlag: JSONObject): String {
        val valueString = ibgFeatureFlag.optString("value", null)
        return if (!valueString.isNullOrEmpty()) {
            "${ibgFeatureFlag.get("key")} -> ${ibgFeatureFlag["value"] ?: "null"}"
        } else {
            "${ibgFeatureFlag.get("key")}"
        }
    }
}
