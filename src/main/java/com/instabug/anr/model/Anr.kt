package com.instabug.anr.model

import android.content.Context
import com.instabug.commons.models.Incident
import com.instabug.commons.models.IncidentMetadata
import com.instabug.library.internal.storage.AttachmentManager
import com.instabug.library.model.State
import android.os.Looper
import com.instabug.bganr.BackgroundAnrTraceFileParser
import com.instabug.commons.threading.CrashDetailsParser
import java.io.File
import java.io.InputStream

/** An ANR report: the main thread's blocking error, the threads, and the state when it happened. */
class Anr(
    val id: String,
    val mainThreadData: String?,
    val threadsData: String?,
    var state: State?,
    override val metadata: IncidentMetadata,
) : Incident {
    var temporaryServerToken: String? = null
    var anrState: Int = 0
    var anrVersion: String = "v1"
    var sessionId: String? = null
    var reproScreenshotsDir: File? = null

    override val type: Incident.Type
        get() = if (state?.appStatus == "background") Incident.Type.BG_ANR else Incident.Type.ANR

    override fun getSavingDirOnDisk(ctx: Context): File =
        File(AttachmentManager.getAttachmentInternalDirectory(ctx), "anrs/$id").apply { mkdirs() }

    class Factory {
        /** An ANR of the blocked main thread, detected while the app runs. */
        fun createMainThreadAnr(context: Context, blockedForMillis: Long): Anr {
            val main = Looper.getMainLooper().thread
            val error = AnrError("Application Not Responding for at least $blockedForMillis ms.", main.stackTrace)
            val parser = CrashDetailsParser(
                CrashDetailsParser.ThreadParsingStrategy.Main, CrashDetailsParser.ErrorParsingStrategy.Crashing(error), main
            )
            val details = parser.crashDetails.apply { getJSONObject("error").put("name", "ANRError") }
            val state = State.getState(context).apply { setAppStatusToForeground() }
            return create(details.toString(), parser.threadsDetails?.toString(), state, IncidentMetadata.Factory.create())
        }

        /** An ANR the OS recorded in a past run (foreground), from its trace. */
        fun createEarlyAnr(context: Context, stream: InputStream, state: State?, incidentMetadata: IncidentMetadata): Anr? =
            createOSAnr(context, stream, state, incidentMetadata, null, null, false)

        /** An ANR the OS recorded in a past run, from its trace; [isBackground] when the app wasn't visible. */
        fun createOSAnr(
            context: Context, stream: InputStream, state: State?, incidentMetadata: IncidentMetadata,
            sessionId: String?, screenshotsDir: File?, isBackground: Boolean
        ): Anr? {
            val message = if (isBackground) "Background ANR" else "Application Not Responding"
            val (details, threads) = stream.use { BackgroundAnrTraceFileParser()(it, message, "ANRError: $message") }
            if (!details.has("error")) return null
            state?.appStatus = if (isBackground) "background" else "foreground"
            return create(details.toString(), threads.toString(), state, incidentMetadata).also { anr ->
                anr.sessionId = sessionId
                screenshotsDir?.takeIf { it.exists() }?.let { anr.reproScreenshotsDir = it }
            }
        }

        private fun create(mainThreadData: String, threadsData: String?, state: State?, metadata: IncidentMetadata) =
            Anr(System.currentTimeMillis().toString(), mainThreadData, threadsData, state, metadata)
    }

    /** The error of an ANR: the main thread's stack where it was blocked. */
    class AnrError(message: String, stack: Array<StackTraceElement>) : Throwable(message) {
        init { stackTrace = stack }
        override fun toString() = "ANRError: $message"
    }
}
