package com.instabug.crash.utils

import android.content.Context
import com.instabug.crash.cache.CrashReportsDbHelper
import com.instabug.crash.models.Crash

/** Deletes the cached crash and its files. */
fun Context.deleteCrash(crash: Crash) {
    CrashReportsDbHelper.delete(crash.id)
    crash.getSavingDirOnDisk(this).deleteRecursively()
}
