/*
 * Predicates that classify an OSExitInfo by importance and exit reason, plus a helper that runs an
 * action on its trace stream.
 */
@file:JvmName("OSExitInfoKt")

package com.instabug.commons

import android.app.ActivityManager.RunningAppProcessInfo
import android.app.ApplicationExitInfo
import java.io.InputStream

fun OSExitInfo.isExplicitlyInForeground() = importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND

/**
 * A foreground importance also counts as visible.
 */
fun OSExitInfo.isOfVisibleImportance() =
    isExplicitlyInForeground() || importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE

fun OSExitInfo.isAnr() = internalReason == ApplicationExitInfo.REASON_ANR

fun OSExitInfo.isUserTermination() = internalReason == ApplicationExitInfo.REASON_USER_REQUESTED

/**
 * Returns false without calling action when the supplier yields null; otherwise the stream is
 * closed after action, even if action throws.
 */
inline fun OSExitInfo.safelyActOnTraceStream(action: (InputStream) -> Unit): Boolean {
    (traceStream.invoke() ?: return false).use {
        action(it)
    }
    return true
}
