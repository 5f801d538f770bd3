package com.instabug.terminations

import android.content.Context
import com.instabug.commons.IncidentDetectorsListener
import com.instabug.commons.IncidentDetectorsListenersRegistry
import com.instabug.commons.snapshot.CaptorConfigurations
import com.instabug.commons.utils.isProcessInForeground
import com.instabug.library.util.TimeUtils

/** Android R+: keeps the foreground timeline; the OS tells how the process exited. */
internal class PostAndroidRTerminationSnapshotCaptor(configurations: CaptorConfigurations) :
    AbstractTerminationSnapshotCaptor<PostAndroidRTerminationSnapshot>(configurations) {
    override fun getSnapshot(ctx: Context, oldSnapshot: Any?) =
        PostAndroidRTerminationSnapshot.Factory(ctx, oldSnapshot as? PostAndroidRTerminationSnapshot)

    override fun onStart() = Unit
    override fun onShutdown() = Unit
}

/**
 * Before Android R there are no exit records: the snapshot keeps its time, whether the app was in the
 * foreground, and whether a crash was detected, so that a crash is not taken for a termination.
 */
internal class PreAndroidRTerminationSnapshotCaptor(
    configurations: CaptorConfigurations,
    private val detectorsRegistry: IncidentDetectorsListenersRegistry
) : AbstractTerminationSnapshotCaptor<PreAndroidRTerminationSnapshot>(configurations), IncidentDetectorsListener {
    @Volatile
    private var crashDetected = false

    override fun getSnapshot(ctx: Context, oldSnapshot: Any?) = PreAndroidRTerminationSnapshot(
        TimeUtils.currentTimeMillis(), ctx.isProcessInForeground(), crashDetected,
        TerminationSnapshot.getCompositeSessionId(oldSnapshot as? TerminationSnapshot)
    )

    override fun onDetection(detection: String) {
        crashDetected = true
        capture()
    }

    override fun onStart() = detectorsRegistry.register(this)
    override fun onShutdown() = detectorsRegistry.unregister(this)
}

data class PreAndroidRTerminationSnapshot(
    val timestamp: Long,
    val isInForeground: Boolean,
    val isCrashed: Boolean,
    override val sessionCompositeId: String?
) : TerminationSnapshot
