package com.instabug.apm.util.logging

import com.instabug.apm.logger.internal.Logger
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.utils.stability.handler.penalty.PenaltyHandler

/** Logs a caught APM error and reports it as a non-fatal. */
class APMLogPenaltyHandler(private val logger: Logger) : PenaltyHandler {
    override fun handle(throwable: Throwable) {
        logger.logSDKErrorProtected("APM error", throwable)
        IBGDiagnostics.reportNonFatal(throwable, "APM error: ${throwable.message}")
    }
}
