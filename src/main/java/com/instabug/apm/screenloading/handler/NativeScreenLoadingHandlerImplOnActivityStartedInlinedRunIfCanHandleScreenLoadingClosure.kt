/*
 * When run, this Runnable adds the captured time as stage 4 under the screen name, if the activity
 * is valid for screen-loading handling. Exceptions from any step are caught and reported.
 */
package com.instabug.apm.screenloading.handler

import android.app.Activity
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.uitrace.util.screenName
import com.instabug.apm.util.reportAndLogError

internal class NativeScreenLoadingHandlerImplOnActivityStartedInlinedRunIfCanHandleScreenLoadingClosure(
    private val callback: String,
    private val inlineHandler: NativeScreenLoadingHandlerImpl,
    private val activity: Activity,
    private val handler: NativeScreenLoadingHandlerImpl,
    private val inlinedActivity: Activity,
    private val timeMetric: EventTimeMetricCapture
) : Runnable {
    override fun run() {
        runCatching {
            // When the check returns false, nothing is recorded and nothing is reported.
            if (with(inlineHandler) { activity.isValidToHandleScreenLoading() }) {
                handler.nativeScreenLoadingRepo.addStage(inlinedActivity.screenName, timeMetric, 4)
            }
        }.onFailure {
            reportAndLogError(
                inlineHandler.logger,
                "error while handling native screen loading callback: $callback",
                it
            )
        }
    }
}
