package com.instabug.crash.models

/** What the app's [com.instabug.crash.OnCrashSentCallback] learns of a sent crash. */
data class CrashMetadata(
    val crashId: String?,
    val exceptionName: String,
    val exceptionReason: String,
    val description: String?,
    val customAttributes: Map<String, String>?,
    val hasRateLimitedPrefix: Boolean,
)
