package com.instabug.library.model

import android.util.Base64
import org.json.JSONObject
import java.io.File
import java.io.Serializable

/** A file that goes with a report: its name, where it lies on the device, and its kind. */
class Attachment(
    var name: String? = null,
    var localPath: String? = null,
    var type: Type? = null
) : Serializable {

    enum class Type {
        MAIN_SCREENSHOT, EXTRA_VIDEO, ATTACHMENT_FILE, VIEW_HIERARCHY, AUTO_SCREEN_RECORDING_VIDEO,
        VISUAL_USER_STEPS
    }

    override fun toString(): String = "Attachment(name=$name, type=$type)"

    /** The file as sent to the server: its name, kind and base64 content; null when the file is gone. */
    fun toUploadJson(): JSONObject? {
        val file = localPath?.let(::File)?.takeIf(File::exists) ?: return null
        return JSONObject()
            .put("name", name ?: file.name)
            .put("type", type?.name)
            .put("file", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
    }
}
