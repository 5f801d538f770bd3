package com.instabug.library.internal.video

import android.net.Uri

/**
 * A screen recording's progress: [status] 0 finished, 1 duration tick, 2 finished by the reporter,
 * 3 cancelled, 4 failed; the video's uri once there is one.
 */
class ScreenRecordingEvent(val status: Int, val videoUri: Uri?, val videoDuration: Long = 0)
