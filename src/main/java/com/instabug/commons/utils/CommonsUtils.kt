package com.instabug.commons.utils

import android.os.Build
import com.instabug.anr.di.AnrServiceLocator
import com.instabug.library.model.State
import org.json.JSONObject

fun isAtLeastRunningR(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

/** The state's user attributes as a map (empty when it has none or they don't parse). */
fun State.toUserAttributesMap(): Map<String, String> = runCatching {
    userAttributes?.let(::JSONObject)?.let { json -> json.keys().asSequence().associateWith { json.getString(it) } }
}.getOrNull().orEmpty()

/** Records on the state whether repro screenshots were on for ANRs when it was taken. */
fun updateScreenShotAnalytics(state: State?) {
    state?.screenShotAnalytics = JSONObject()
        .put("anr_repro_screenshots", AnrServiceLocator.anrConfigurationProvider.isReproScreenshotsEnabled).toString()
}
