/*
 * Reports failures raised by ordered-executor work: checkAndReportError chooses how to log by the
 * throwable's type and tags each message with the current thread's name. Every case except
 * interruption is also sent to IBGDiagnostics as a non-fatal.
 */
@file:JvmName("OrderedExecutorKt")

package com.instabug.apm.common.concurrent

import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.logger.internal.Logger
import com.instabug.library.diagnostics.IBGDiagnostics
import java.util.concurrent.ExecutionException

internal fun checkAndReportError(throwable: Throwable) {
    val apmLogger = ServiceLocator.getApmLogger()
    // Interruption is only logged as SDK-protected and is not reported as a non-fatal; all other
    // types go through reportAndLogError.
    when (throwable) {
        is InterruptedException -> {
            apmLogger.logSDKProtected("${getSharedOrderedExecutorErrorMessage()} has been interrupted")
        }

        is ExecutionException -> {
            apmLogger.reportAndLogError("${getSharedOrderedExecutorErrorMessage()} encountered execution error: ${throwable.message}", throwable)
        }

        is OutOfMemoryError -> {
            apmLogger.reportAndLogError("${getSharedOrderedExecutorErrorMessage()} encountered an OOM error", throwable)
        }

        else -> {
            apmLogger.reportAndLogError("${getSharedOrderedExecutorErrorMessage()} encountered an error ${throwable.message}", throwable)
        }
    }
}

private fun getSharedOrderedExecutorErrorMessage() = "ordered executor(${Thread.currentThread().name})"

/**
 * Logs the message with its stack trace first, then reports the same message and throwable as a
 * non-fatal.
 */
private fun Logger.reportAndLogError(message: String, throwable: Throwable) {
    logSDKErrorWithStackTrace(message, throwable)
    IBGDiagnostics.reportNonFatal(throwable, message)
}
