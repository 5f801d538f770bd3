@file:JvmName("ContextKtxKt")

package com.instabug.apm.util

import android.app.ActivityManager
import android.content.Context

/** Whether the process was started for something else than an activity (a service, a receiver...). */
fun Context.didAppStartInBackground(): Boolean {
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
    val process = manager.runningAppProcesses?.firstOrNull { it.pid == android.os.Process.myPid() } ?: return false
    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
}
