package com.instabug.crash.models

import android.content.Context
import android.net.Uri
import com.instabug.commons.AttachmentsHolder
import com.instabug.commons.BasicAttachmentsHolder
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.models.Incident
import com.instabug.commons.models.IncidentMetadata
import com.instabug.library.internal.storage.AttachmentManager
import com.instabug.library.model.Attachment
import com.instabug.library.model.State
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A crash report: fatal (unhandled) or non-fatal (handled), with its state and attachments. */
class Crash(
    val id: String,
    override val metadata: IncidentMetadata,
    var state: State?,
) : Incident, AttachmentsHolder by BasicAttachmentsHolder() {
    var crashMessage: String? = null
        private set
    var threadsDetails: String? = null
        private set
    var crashState: CrashState = CrashState.READY_TO_BE_SENT
    var isHandled: Boolean = false
        private set
    var temporaryServerToken: String? = null

    fun setCrashMessage(message: String?) = apply { crashMessage = message }
    fun setThreadsDetails(details: String?) = apply { threadsDetails = details }
    fun setCrashState(state: CrashState) = apply { crashState = state }
    fun setHandled(handled: Boolean) = apply { isHandled = handled }
    fun addAttachment(uri: Uri) = addAttachment(uri, Attachment.Type.ATTACHMENT_FILE, false)

    override val type: Incident.Type
        get() = if (isHandled) Incident.Type.NonFatalCrash else Incident.Type.FatalCrash

    override fun getSavingDirOnDisk(ctx: Context): File =
        File(AttachmentManager.getAttachmentInternalDirectory(ctx), "crashes/$id").apply { mkdirs() }

    enum class CrashState { READY_TO_BE_SENT, LOGS_READY_TO_BE_UPLOADED, ATTACHMENTS_READY_TO_BE_UPLOADED }

    class Factory {
        /** A new crash with the given state; [handled] marks a non-fatal. */
        fun create(state: State?, context: Context, handled: Boolean, withMetadata: Boolean): Crash? =
            Crash(lastId.updateAndGet { maxOf(it + 1, System.currentTimeMillis()) }.toString(), IncidentMetadata.Factory.create(), state).setHandled(handled)

        companion object {
            /** The last id given: ids follow the clock, but two crashes made in the same millisecond get two ids. */
            private val lastId = AtomicLong()

            /** Drops the state's user steps when repro steps are off for crashes. */
            @JvmStatic
            fun updateReproInteractionsIfApplicable(crash: Crash) {
                if (!CommonsLocator.getConfigurationsProvider().isReproStepsEnabled) crash.state?.clearUserSteps()
            }

            /** Zips the session's repro screenshots into the crash's directory and attaches them. */
            @JvmStatic
            fun addReproScreenshotsAttachmentIfApplicable(crash: Crash, context: Context) {
                if (!CommonsLocator.getConfigurationsProvider().isReproScreenshotsEnabled) return
                val shots = CommonsLocator.getReproScreenshotsCacheDir().currentSpanDirectory
                    ?.listFiles()?.takeIf { it.isNotEmpty() } ?: return
                val zip = File(crash.getSavingDirOnDisk(context), "repro_screenshots.zip")
                ZipOutputStream(zip.outputStream()).use { out ->
                    shots.forEach { out.putNextEntry(ZipEntry(it.name)); it.inputStream().use { s -> s.copyTo(out) }; out.closeEntry() }
                }
                crash.addAttachment(Uri.fromFile(zip), Attachment.Type.VISUAL_USER_STEPS, false)
            }
        }
    }
}
