package com.instabug.early_crash.network

/** Sends cached early crashes. */
fun interface IEarlyCrashUploaderJob {
    operator fun invoke()
}
