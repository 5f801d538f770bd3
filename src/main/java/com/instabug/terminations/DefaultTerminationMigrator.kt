package com.instabug.terminations

import android.content.Context
import com.instabug.commons.OSExitInfoExtractor
import com.instabug.commons.isUserTermination
import com.instabug.commons.logging.getOrReportError
import com.instabug.commons.preferences.crashPref
import com.instabug.commons.snapshot.readSerializableAsAny
import com.instabug.library.model.State
import com.instabug.library.util.TimeUtils
import com.instabug.terminations.cache.TerminationsCacheDir
import com.instabug.terminations.cache.TerminationsCachingManager
import com.instabug.terminations.model.Termination

/**
 * Reads the snapshot the previous run left and removes it: when that run ended by a termination (R+: the
 * OS's last exit record is user-requested after the app was in the foreground; before R: the app was in the
 * foreground and didn't crash) that [validator] accepts against now, the first foreground time, it is stored.
 */
internal class DefaultTerminationMigrator(
    private val ctxGetter: () -> Context,
    private val cacheDir: TerminationsCacheDir,
    private val validator: TerminationsValidator,
    private val exitInfoExtractor: OSExitInfoExtractor,
    private val cachingManager: TerminationsCachingManager,
) : TerminationMigrator {
    private var exitInfoBaseline by crashPref(Constants.Preferences.exitInfoBaselineSpecs)

    override fun invoke(): MigrationResult = runCatching {
        val ctx = ctxGetter()
        val firstFGTime = TimeUtils.currentTimeMillis()
        val snapshotFile = TerminationsCacheDir.getTerminationSnapshotFile(cacheDir.fileDirectory)
        val snapshot = snapshotFile.takeIf { it.exists() }?.let { readSerializableAsAny(it) as? TerminationSnapshot }
        snapshotFile.delete()
        val trmTime = when (snapshot) {
            is PostAndroidRTerminationSnapshot -> postRTerminationTime(ctx, snapshot)
            is PreAndroidRTerminationSnapshot -> snapshot.timestamp.takeIf { snapshot.isInForeground && !snapshot.isCrashed }
            else -> null
        }
        val incidents = listOfNotNull(trmTime?.takeIf { validator(firstFGTime, it) }?.let { time ->
            Termination.Factory(ctx, time, snapshot?.sessionCompositeId.orEmpty(), State.getNonChangingState(ctx), null)
                .also { cachingManager.insert(ctx, it) }
        })
        MigrationResult.Migrated(incidents, listOfNotNull(snapshot?.sessionCompositeId))
    }.getOrReportError(MigrationResult.Failed, "Couldn't migrate app terminations")

    private fun postRTerminationTime(ctx: Context, snapshot: PostAndroidRTerminationSnapshot): Long? {
        val result = exitInfoExtractor.extract(ctx, exitInfoBaseline)
        exitInfoBaseline = result.currentBaseline
        return result.infoList.lastOrNull()?.takeIf { it.isUserTermination() && true in snapshot.foregroundTimeline }?.timestamp
    }
}
