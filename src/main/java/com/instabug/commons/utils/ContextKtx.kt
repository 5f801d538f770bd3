/*
 * Helpers over the system ActivityManager that read this process's running info, its historical
 * exit records and its foreground state.
 */
package com.instabug.commons.utils

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Process

fun Context.getActivityManager() = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

fun Context.getCurrentProcessInfo(): RunningAppProcessInfo? {
    // Returns null when the running list is null or has no entry with this pid.
    return getActivityManager().runningAppProcesses?.find { processInfo ->
        processInfo.pid == Process.myPid()
    }
}

fun Context.getExitInfo(): MutableList<ApplicationExitInfo> {
    // A null package, pid 0 and max 0 ask for every recorded exit of the caller's own package.
    return getActivityManager().getHistoricalProcessExitReasons(null, 0, 0)
}

fun Context.isProcessInForeground() =
    getCurrentProcessInfo()?.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
