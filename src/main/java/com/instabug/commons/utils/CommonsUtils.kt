package com.instabug.commons.utils

import android.os.Build
import com.instabug.library.model.State
import org.json.JSONObject

fun isAtLeastRunningR(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

/** The state's user attributes as a map (empty when it has none or they don't parse). */
fun State.toUserAttributesMap(): Map<String, String> = runCatching {
    userAttributes?.let(::JSONObject)?.let { json -> json.keys().asSequence().associateWith { json.getString(it) } }
}.getOrNull().orEmpty()
