package com.instabug.library.internal.video

/** Actions sent to the auto screen recording. */
object ScreenRecordingServiceAction {
    enum class CustomeActions { STOP_DELETE, STOP_KEEP }
}
