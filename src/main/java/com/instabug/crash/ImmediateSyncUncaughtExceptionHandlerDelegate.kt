/*
 * Builds and caches a crash report from parsed uncaught-exception details, and in the same pass
 * asks an optional uploader to send the crash metadata at once. The invoke method runs the report
 * steps in a fixed order on one shared metadata state and report. The upload is requested midway
 * and awaited, with a time limit, only after the crash is cached. A failed wait is logged and
 * never rethrown, so the cached report is kept.
 */
package com.instabug.crash

import android.content.Context
import com.instabug.commons.IUncaughtExceptionHandlingDelegate
import com.instabug.commons.logging.logDebug
import com.instabug.commons.logging.logError
import com.instabug.commons.logging.logVerbose
import com.instabug.commons.threading.CrashDetailsParser
import com.instabug.crash.ReportCreationHelper.getReport
import com.instabug.crash.ReportCreationHelper.handleReportAttachments
import com.instabug.crash.ReportCreationHelper.modifyReportMetadataStateWithUserInputs
import com.instabug.crash.ReportCreationHelper.modifyReportStateLogsAndAttachmentsWithUserInputs
import com.instabug.crash.ReportCreationHelper.performPostReportActivities
import com.instabug.crash.ReportCreationHelper.performPreReportActivities
import com.instabug.crash.ReportCreationHelper.prepareMetadataState
import com.instabug.crash.ReportCreationHelper.rebuildStateWithStateLogs
import com.instabug.crash.ReportCreationHelper.updateCrash
import com.instabug.crash.di.CrashesServiceLocator
import com.instabug.crash.models.Crash
import com.instabug.crash.network.CrashMetadataImmediateUploader
import com.instabug.crash.utils.addReproScreenshotsAttachmentIfApplicable
import com.instabug.crash.utils.updateReproInteractionsIfApplicable
import com.instabug.library.diagnostics.IBGDiagnostics
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * With a null uploader no metadata is sent and the final wait is skipped; the timeout is read in
 * seconds.
 */
internal class ImmediateSyncUncaughtExceptionHandlerDelegate(
    private val uploader: CrashMetadataImmediateUploader?,
    private val uploadTimeOutSeconds: Long
) : IUncaughtExceptionHandlingDelegate {

    override operator fun invoke(parser: CrashDetailsParser, ctx: Context) {

        // Prepare the metadata state required to build a new report
        val state = prepareMetadataState(ctx)

        // Create Minimal Report
        val report = getReport()

        // Update the metadata state with user inputs
        modifyReportMetadataStateWithUserInputs(state, report)

        // Create a crash using the crash factory
        var crash = Crash.Factory().create(state, ctx, false, false)!!

        // Update the crash with the parsed crash details
        crash = updateCrash(crash, parser)

        // Requested as soon as the crash holds its parsed details, before state logs, attachments
        // and caching; the result is collected only at the end.
        val upload = uploader?.invoke(crash)

        // perform pre-report creation
        performPreReportActivities()

        // Rebuild the state with state logs
        rebuildStateWithStateLogs(state, ctx)

        // Update the report state logs and attachments with user inputs
        modifyReportStateLogsAndAttachmentsWithUserInputs(state, report)

        // update repro steps if applicable
        crash.updateReproInteractionsIfApplicable()

        crash.addReproScreenshotsAttachmentIfApplicable(ctx)

        // handle report attachment
        handleReportAttachments(crash, ctx)

        // Cache the crash
        InstabugUncaughtExceptionHandler.cacheCrash(ctx, crash)

        // perform post-report creation activities
        performPostReportActivities(crash)

        logDebug("Crash report created")

        // Waits at most uploadTimeOutSeconds for the upload result, then runs it; a null uploader
        // or a null result makes this a no-op.
        runCatching {
            upload?.get(uploadTimeOutSeconds, TimeUnit.SECONDS)?.let {
                it.run()
                logVerbose("Crash metadata synced")
            }
        }.exceptionOrNull()?.let { throwable ->
            when (throwable) {
                is ExecutionException -> {
                    // An ExecutionException means the upload task itself failed, so it is reported
                    // as a non-fatal under the IBG-CR tag.
                    IBGDiagnostics.reportNonFatalAndLog(
                        throwable,
                        "Error while performing immediate crash upload",
                        "IBG-CR"
                    )
                }

                else -> {
                    // Any other throwable, including one thrown by run, is only logged locally.
                    logError("Error while performing immediate crash upload", throwable)
                }
            }
        }
    }

    class Factory {
        /**
         * Uses a 3-second wait, so syncing holds up crash handling for at most that long.
         */
        fun create(): IUncaughtExceptionHandlingDelegate {
            return ImmediateSyncUncaughtExceptionHandlerDelegate(
                CrashesServiceLocator.getImmediateCrashMetadataUploader(),
                uploadTimeOutSeconds = 3
            )
        }
    }
}
