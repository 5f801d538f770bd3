package com.instabug.library.util.extenstions

import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.util.InstabugSDKLogger
import org.json.JSONArray

fun String.logMessage(tag: String) = InstabugSDKLogger.d(tag, this)

fun String.toSRLogMessage() = "[Session Replay] $this"

/** Reports the failure of this result as a non-fatal under [tag]; gives the value or [default]. */
fun <T> Result<T>.getOrReportError(default: T, message: String, tag: String = "IBG-Core"): T = onFailure {
    IBGDiagnostics.reportNonFatalAndLog(it, message, tag)
}.getOrDefault(default)

fun JSONArray.toMutableStringSet(): MutableSet<String> = (0 until length()).mapTo(mutableSetOf()) { getString(it) }
