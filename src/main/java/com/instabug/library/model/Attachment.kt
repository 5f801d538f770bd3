package com.instabug.library.model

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
}
