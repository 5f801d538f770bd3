/*
 * Helpers that both log an SDK error with its stack trace through the Logger and report it to
 * IBGDiagnostics as a non-fatal. The Java-named function and the Result variant both pass through
 * to the Logger extension.
 */
@file:JvmName("ErrorReportingKtx")

package com.instabug.apm.util

import com.instabug.apm.logger.internal.Logger
import com.instabug.library.diagnostics.IBGDiagnostics

/** Logs the error with its stack trace and reports it as a non-fatal. */
internal fun Logger.reportAndLogError(message: String, throwable: Throwable) {
    logSDKErrorWithStackTrace(message, throwable)
    IBGDiagnostics.reportNonFatal(throwable, message)
}

@JvmName("reportAndLogErrorWith")
internal fun reportAndLogError(logger: Logger, message: String, throwable: Throwable) =
    logger.reportAndLogError(message, throwable)

/**
 * Returns the same Result, so a chain can go on. A success passes through with nothing logged or
 * reported.
 */
internal fun <T> Result<T>.reportAndLogError(logger: Logger, message: String): Result<T> =
    onFailure { logger.reportAndLogError(message, it) }
