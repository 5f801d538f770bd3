package com.instabug.crash

import com.instabug.crash.models.CrashMetadata

/** Called after a crash report has been sent. */
fun interface OnCrashSentCallback {
    fun onCrashSent(crashMetaData: CrashMetadata)
}
