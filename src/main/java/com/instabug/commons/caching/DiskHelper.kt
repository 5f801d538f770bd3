package com.instabug.commons.caching

import android.content.Context
import com.instabug.library.internal.storage.AttachmentManager
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Where incidents keep their files: `<attachments dir>/<incident type>/<incident id>`. */
object DiskHelper {
    @JvmStatic
    fun getIncidentSavingDirectory(ctx: Context, type: String, id: String): File =
        File(AttachmentManager.getAttachmentInternalDirectory(ctx), "$type/$id").apply { mkdirs() }

    @JvmStatic
    fun getIncidentStateFile(savingDir: File, name: String): File = File(savingDir, "$name.txt")

    /** Zips the repro screenshots in [screenshotsDir] into [savingDir]: the zip's path (null if none) and whether it is encrypted. */
    @JvmStatic
    fun getReproScreenshotsZipPath(ctx: Context, id: String, savingDir: File, screenshotsDir: File): Pair<String?, Boolean> {
        val shots = screenshotsDir.listFiles()?.takeIf { it.isNotEmpty() } ?: return null to false
        val zip = File(savingDir.apply { mkdirs() }, "repro_screenshots_$id.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            shots.forEach { out.putNextEntry(ZipEntry(it.name)); it.inputStream().use { s -> s.copyTo(out) }; out.closeEntry() }
        }
        return zip.path to false
    }
}
