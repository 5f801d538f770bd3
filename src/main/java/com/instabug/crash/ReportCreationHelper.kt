/*
 * Builds the parts of a fatal crash report through stateless static helpers, with each step
 * wrapped in runCatching so that a failure is sent to IBGDiagnostics as a non-fatal instead of
 * escaping crash handling. A State comes from prepareReportState or prepareMetadataState, and user
 * input is folded into it from a Report that the registered onReportCreated listener fills. Thread
 * and throwable details are parsed and then written onto the Crash by updateCrash. Shared data
 * lives in SettingsManager, InstabugCore and the locators, not in this object. Helpers that return
 * a value give null when their step failed, so callers must handle null.
 */
package com.instabug.crash

import android.content.Context
import android.net.Uri
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.diagnostics.di.DiagnosticsLocator
import com.instabug.commons.diagnostics.event.CalibrationDiagnosticEvent
import com.instabug.commons.logging.logVerbose
import com.instabug.commons.threading.CrashDetailsParser
import com.instabug.crash.di.CrashesServiceLocator
import com.instabug.crash.diagnostics.CrashIncidentType
import com.instabug.crash.models.Crash
import com.instabug.crash.screenrecording.ExternalAutoScreenRecordHelper
import com.instabug.crash.utils.CrashEmailSetter
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.AutoScreenRecordingEventBus
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.AttachmentsUtility
import com.instabug.library.internal.video.ScreenRecordingServiceAction
import com.instabug.library.model.Report
import com.instabug.library.model.State
import com.instabug.library.model.StateBuilder
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.ReportHelper
import com.instabug.library.util.updateStateLogsAndAttachmentsFromReport
import com.instabug.library.util.updateStateMetadataFromReport
import kotlin.jvm.JvmStatic

object ReportCreationHelper {
    /**
     * Posts the STOP_DELETE action on the auto screen recording event bus;
     * performPreReportActivities calls it only when both recording flags are on.
     */
    private fun deleteAutoScreenRecording() {
        val messageEvent =
            AutoScreenRecordingEventBus.getInstance()
        val screenRecordingAction =
            ScreenRecordingServiceAction.CustomeActions.STOP_DELETE
        messageEvent.post(screenRecordingAction)
    }


    @JvmStatic
    /**
     * Prepares the fatal crash report from the new OnReportCreatedListener
     */
    fun getReport(): Report {
        // The listener gets a fresh Report to fill with user input. A missing listener leaves that
        // Report empty. If the listener throws, a new empty Report replaces the half-filled one,
        // so the result is never null.
        return runCatching {
            Report().also {
                SettingsManager.getInstance().onReportCreatedListener?.onReportCreated(it)
            }
        }.getOrElse { Report() }
    }

    @JvmStatic
    /**
     * Handles fatal crash report attachments privacy related operations
     */
    fun handleReportAttachments(crash: Crash, context: Context) {

        // Any exception stops the work where it happens. Attachments already added stay on the
        // crash, the encryption step after the loop does not run, and the error is only reported.
        runCatching {
            val composedAttachments: Map<Uri, String>? =
                InstabugCore.getExtraAttachmentFiles()

            // A null map adds nothing, but encryption below still runs over the crash's existing
            // attachments.
            composedAttachments?.entries?.forEach { entry ->
                val uri: Uri = entry.key
                val attachmentName: String = entry.value

                // Each extra file is copied to a new attachment Uri. An entry whose copy yields
                // null is skipped, and the remaining entries are still handled.
                val attachmentUri: Uri? =
                    AttachmentsUtility.getNewFileAttachmentUri(context, uri, attachmentName)

                attachmentUri?.let {
                    crash.addAttachment(it)
                }
            }

            // Encrypt attachments
            AttachmentsUtility.encryptAttachments(crash.attachments)
        }.onFailure { throwable ->
            reportNonFatal(throwable, "Error while handling fatal crash report attachments")
        }.getOrNull()
    }

    @JvmStatic
    /**
     * Modifies the fatal crash report metadata state with user input
     */
    fun modifyReportMetadataStateWithUserInputs(state: State?, report: Report) {
        runCatching {
            // A null state makes this a no-op that reports nothing.
            state?.updateStateMetadataFromReport(report)
        }.onFailure { throwable ->
            reportNonFatal(
                throwable,
                "Error while modifying fatal crash report metadata state with user input"
            )
        }.getOrNull()
    }

    @JvmStatic
    /**
     * Modifies the fatal crash report logs and attachments with user input
     */
    fun modifyReportStateLogsAndAttachmentsWithUserInputs(state: State?, report: Report) {
        runCatching {
            // Like the metadata variant, a null state is skipped silently. Only failures thrown by
            // the update itself are reported.
            state?.updateStateLogsAndAttachmentsFromReport(report)
        }.onFailure { throwable ->
            reportNonFatal(
                throwable,
                "Error while modifying fatal crash report state logs and attachments with user input"
            )
        }.getOrNull()
    }

    @JvmStatic
    /**
     * Modifies the fatal crash report state with user input
     */
    fun modifyReportStateWithUserInput(state: State?) {
        runCatching {
            state?.let {
                // Calls getReport each time, so the onReportCreated listener runs again for every
                // call rather than reusing an earlier Report.
                ReportHelper.update(it, getReport())
            }
        }.onFailure { throwable ->
            reportNonFatal(
                throwable,
                "Error while modifying fatal crash report state with user input"
            )
        }.getOrNull()
    }

    @JvmStatic
    /**
     * Parses fatal crash details
     */
    fun parseCrashDetails(
        thread: Thread,
        throwable: Throwable,
    ): CrashDetailsParser? {
        // Both the thread strategy and the error strategy use the Crashing variant, built from the
        // crashing thread and its throwable. A null result means no details are available for
        // updateCrash.
        return runCatching {
            CrashDetailsParser(
                CrashDetailsParser.ThreadParsingStrategy.Crashing(thread),
                CrashDetailsParser.ErrorParsingStrategy.Crashing(throwable),
                thread
            )

        }.onFailure { throwable ->
            reportNonFatal(
                throwable,
                "Error while parsing fatal crash details"
            )
        }.getOrNull()
    }

    @JvmStatic
    /**
     * Performs post fatal crash report activities
     */
    fun performPostReportActivities(crash: Crash) {
        runCatching {
            // 1 identifies the crash caller
            CommonsLocator.getSessionLinker().link(
                crash,
                1
            )
        }.onFailure { throwable ->
            reportNonFatal(
                throwable,
                "Error while performing post fatal crash report activities"
            )
        }.getOrNull()

    }

    @JvmStatic
    /**
     * Performs pre fatal crash report activities
     */
    fun performPreReportActivities() {

        // The steps run in this order: diagnostic event, detector notification, crashed-session
        // flag, then recording deletion. A throw at any step skips every step after it.
        runCatching {
            // report a diagnostic event
            DiagnosticsLocator.getReporter().report(
                CalibrationDiagnosticEvent(
                    CrashIncidentType(),
                    "captured"
                )
            )

            // notify the crash detector listener
            CrashesServiceLocator.getCrashDetectorListener().onDetection("Crash")

            SettingsManager.getInstance().setCrashedSession(true)

            // The recording is deleted only when external auto recording is enabled and the
            // setting also allows auto screen recording. If either is off, the recording is left
            // untouched.
            if (ExternalAutoScreenRecordHelper.getInstance().isEnabled && SettingsManager.getInstance().isAutoScreenRecordingEnabled) {
                deleteAutoScreenRecording()
            }
        }.onFailure { throwable ->
            reportNonFatal(
                throwable,
                "Error while performing pre fatal crash report activities"
            )
        }.getOrNull()
    }

    @JvmStatic
    /**
     * Prepares the fatal crash report metadata state
     */
    fun prepareMetadataState(context: Context): State? {
        // The state is built without state logs, and rebuildStateWithStateLogs can add them to the
        // same State later. The value returned is the result of updateStateEmailIfNeeded, after
        // the session id has been refreshed.
        return runCatching {
            StateBuilder(context)
                .withStateLogs(false)
                .build()
                .let { state ->
                    state.updateSessionIdFromLatestSession()

                    // Update email
                    CrashEmailSetter.updateStateEmailIfNeeded(state)
                }
        }.onFailure { throwable ->
            reportNonFatal(
                throwable,
                "Error while preparing fatal crash report metadata state"
            )
        }.getOrNull()
    }

    @JvmStatic
    /**
     *  Prepares the fatal crash report state
     */
    fun prepareReportState(context: Context): State? {

        return runCatching {
            // Same session-id and email steps as prepareMetadataState, but starting from
            // State.getState rather than a StateBuilder that turns logs off.
            State.getState(context).let { state ->
                // Update session id
                state.updateSessionIdFromLatestSession()
                // Update email
                CrashEmailSetter.updateStateEmailIfNeeded(state)
            }
        }.onFailure { throwable ->
            reportNonFatal(throwable, "Error while preparing fatal crash report state")
        }.getOrNull()
    }

    @JvmStatic
    /**
     * Rebuilds the fatal crash report state with state logs
     */
    fun rebuildStateWithStateLogs(state: State?, context: Context): Unit? {
        // Returns Unit when the rebuild ran. It returns null both for a null state and on failure,
        // so a caller cannot tell those two cases apart.
        return runCatching {
            state?.let {
                StateBuilder(context)
                    .withStateLogs(true)
                    .rebuildStateLogs(it)
            }

        }.onFailure { throwable ->
            reportNonFatal(throwable, "Error while rebuilding fatal crash report state with state logs")
        }.getOrNull()
    }

    /**
     * The throwable's message is appended to the text. For example, a throwable with message "x"
     * gives "Error while parsing fatal crash details: x", and a null message is rendered as the
     * text "null".
     */
    private fun reportNonFatal(throwable: Throwable, message: String) {
        IBGDiagnostics.reportNonFatal(
            throwable,
            "$message: ${throwable.message}"
        )
    }

    /**
     * Chains setters on the crash. The stack-trace text becomes the crash message, thread details
     * are set to null when the parser has none, and the crash is marked READY_TO_BE_SENT and
     * unhandled. Unlike the other helpers, this one has no runCatching, so an exception from the
     * parser or the setters propagates to the caller.
     */
    @JvmStatic
    /**
     * Updates the fatal crash report parsed crash details
     */
    fun updateCrash(crash: Crash, parser: CrashDetailsParser): Crash {

        //Setting crash message by stack trace
        return crash.setCrashMessage(parser.crashDetails.toString())
            //Setting crash threads
            .setThreadsDetails(parser.threadsDetails?.toString())
            //ready to be sent
            .setCrashState(Crash.CrashState.READY_TO_BE_SENT)
            .setHandled(false)
            .also {
                // print a log
                "Updating crash before persisting to disk".logVerbose()
            }
    }
}
