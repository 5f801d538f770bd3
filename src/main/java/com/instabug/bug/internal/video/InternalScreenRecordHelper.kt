package com.instabug.bug.internal.video

import android.net.Uri
import com.instabug.bug.settings.BugSettings
import com.instabug.library.core.eventbus.ScreenRecordingEventBus
import com.instabug.library.internal.video.ScreenRecordingContract
import io.reactivex.disposables.Disposable
import java.io.File

/**
 * The screen recording the reporter takes for a report: from [init] until [release] a recording
 * runs, and the video of the last one that finished is kept.
 */
class InternalScreenRecordHelper private constructor() : ScreenRecordingContract {

    @Volatile
    private var recording = false

    @Volatile
    private var videoUri: Uri? = null
    private var events: Disposable? = null

    @Synchronized
    fun init() {
        recording = true
        if (events == null || events?.isDisposed == true) {
            events = ScreenRecordingEventBus.getInstance().subscribe { event -> event.videoUri?.let { videoUri = it } }
        }
    }

    fun isRecording(): Boolean = recording

    @Synchronized
    fun release() {
        recording = false
        events?.dispose()
        events = null
    }

    /** Forgets the video, leaving its file. */
    override fun clear() {
        videoUri = null
    }

    override fun delete() {
        videoUri?.path?.let { File(it).delete() }
        videoUri = null
    }

    override fun getAutoScreenRecordingFileUri(): Uri? = videoUri

    override fun isEnabled(): Boolean = BugSettings.getInstance().attachmentsTypesParams.isAllowScreenRecording

    companion object {
        private val INSTANCE = InternalScreenRecordHelper()

        @JvmStatic
        fun getInstance(): InternalScreenRecordHelper = INSTANCE
    }
}
