/*
 * Derives an activity's screen name from the simple name of its runtime class.
 */
@file:JvmName("ActivityExtKt")

package com.instabug.apm.uitrace.util

import android.app.Activity

internal fun Activity.getScreenName(): String {
    return javaClass.getScreenName()
}

internal fun <ActivityType : Activity> Class<ActivityType>.getScreenName(): String =
    simpleName

internal val Activity.screenName: String
    @JvmName("screenNameOf") get() = getScreenName()
