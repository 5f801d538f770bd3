/*
 * Logging helpers for the crash parts, all under the IBG-CR tag. It also has wrappers that run a
 * block or inspect a Result and, on failure, either log the error or report it as a non-fatal with
 * the same message.
 */
@file:JvmName("CrashesLogging")

package com.instabug.commons.logging

import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.util.InstabugSDKLogger

private const val TAG = "IBG-CR"

fun logVerbose(message: String) = InstabugSDKLogger.v(TAG, message)

/**
 * The JvmName keeps the String extension apart from logVerbose(String) for Java callers, since
 * both would otherwise compile to the same signature.
 */
@JvmName("logVerboseOf")
fun String.logVerbose() = logVerbose(this)

fun logDebug(message: String) = InstabugSDKLogger.d(TAG, message)

fun logWarning(message: String) = InstabugSDKLogger.w(TAG, message)

fun logError(message: String, throwable: Throwable? = null) =
    if (throwable == null) InstabugSDKLogger.e(TAG, message) else InstabugSDKLogger.e(TAG, message, throwable)

/** Reports the failure of this result as a non-fatal (or only logs it when [logOnly]); gives the result back. */
fun <T> Result<T>.runOrReportError(message: String, logOnly: Boolean = false): Result<T> = onFailure {
    if (logOnly) logError(message, it) else IBGDiagnostics.reportNonFatalAndLog(it, message, TAG)
}

/**
 * Gives the block's value, or null when the block throws. A block that returns null also gives
 * null, so callers cannot tell the two apart.
 */
fun <T> runOrReportError(message: String, logOnly: Boolean = false, block: () -> T): T? =
    runCatching(block).runOrReportError(message, logOnly).getOrNull()

fun <T> Result<T>.getOrReportError(default: T, message: String, logOnly: Boolean = false): T =
    runOrReportError(message, logOnly).getOrDefault(default)
