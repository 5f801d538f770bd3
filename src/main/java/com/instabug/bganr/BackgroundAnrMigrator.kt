/*
 * Turns old session cache directories into stored ANR reports when the OS exit info for a session
 * shows an ANR. Each session becomes a directory with a start time read from its starter file, and
 * the sessions are sorted newest first. Each one is then validated against the extracted exit
 * infos, and each validated session is migrated into an Anr record inserted into
 * AnrReportsDbHelper. Progress is kept on disk by renaming trace files: "trace-vld.txt" once an
 * ANR trace has been copied in, "trace-mig.txt" once the session is handled or dropped. Validation
 * must run in descending start-time order, because each session's bound is the start time of the
 * session validated just before it.
 */
package com.instabug.bganr

import android.content.Context
import com.instabug.anr.cache.AnrReportsDbHelper
import com.instabug.anr.model.Anr
import com.instabug.commons.OSExitInfo
import com.instabug.commons.OSExitInfoExtractor
import com.instabug.commons.isAnr
import com.instabug.commons.isExplicitlyInForeground
import com.instabug.commons.safelyActOnTraceStream
import com.instabug.commons.caching.CrashesCacheDir
import com.instabug.commons.caching.SessionCacheDirectory
import com.instabug.commons.logging.logVerbose
import com.instabug.commons.logging.runOrReportError
import com.instabug.commons.logging.getOrReportError
import com.instabug.commons.models.IncidentMetadata
import com.instabug.commons.snapshot.StateSnapshotCaptor
import com.instabug.commons.snapshot.rename
import com.instabug.commons.utils.dropReproStepsIfNeeded
import com.instabug.commons.utils.getScreenshotsDir
import com.instabug.library.SpansCacheDirectory
import java.io.File

class BackgroundAnrMigrator(
    private val crashesCacheDir: SessionCacheDirectory,
    private val exitInfoExtractor: OSExitInfoExtractor,
    private val reproScreenshotsDir: SpansCacheDirectory,
    private val configurationsProvider: IBackgroundAnrConfigurationsProvider
) : IBackgroundAnrMigrator {

    /**
     * Any failure in the pipeline still reports the names of every old session directory, but with
     * no Anrs and no recorded timestamps.
     */
    override fun invoke(ctx: Context): MigrationResult {
        val sessions = crashesCacheDir.getOldSessionsDirectories()
        return runCatching {
            // Starting at Long.MAX_VALUE lets the newest session accept any exit info. For
            // sessions starting at 300 and 100, session 300 takes infos below MAX_VALUE and
            // session 100 only infos below 300.
            var previousStartTime = Long.MAX_VALUE
            val migrated = mutableListOf<Long>()

            // sortedByDescending consumes the whole sequence, so every session is parsed and
            // timeless ones are marked before any validation. After the sort, elements flow one at
            // a time, so previousStartTime is updated before the next session is validated.
            sessions.asSequence()
                .map(::toDirAndStartTime)
                .onEach(::markAsMigratedIfNoStartTime)
                .filterNot { (_, startTime) -> startTime == null }
                .sortedByDescending { (_, startTime) -> startTime }
                .onEach { (sessionDir) -> logVerbose("ANRs-V2 -> Processing session ${sessionDir.name}") }
                .map { dirAndStartTime ->
                    validate(
                        ctx,
                        dirAndStartTime,
                        previousStartTime
                    )
                }.onEach {
                    previousStartTime = it.startTime
                }
                .onEach {
                    // Only results that carry an exit info timestamp are recorded here, whether or
                    // not they end up migrated.
                    it.infoTimeStamp?.let { ts -> migrated.add(ts) }
                }
                .filterIsInstance<ValidationResult.Migratable>()
                .mapNotNull { migration -> migrate(ctx, migration) }
                .toList()
                .let { MigrationResult(it, sessions.map { dir -> dir.name }, migrated) }

        }.getOrReportError(
            MigrationResult(emptyList(), sessions.map { it.name }, emptyList()),
            "Failed to migrate Background ANRs",
            false
        )
    }

    /**
     * A starter file named "123-sst" yields 123. A missing file, a non-numeric name or any thrown
     * error yields a null start time.
     */
    internal fun toDirAndStartTime(sessionDir: File): Pair<File, Long?> =
        runCatching {
            CrashesCacheDir.getSessionStarterFile(sessionDir)
                ?.name
                ?.removeSuffix("-sst")
                ?.toLongOrNull()
                .let { startTime -> sessionDir to startTime }
        }.getOrReportError(sessionDir to null, "ANRs-V2 -> Couldn't extract session start time")

    /**
     * Sessions without a start time are filtered out right after this step, so renaming their
     * baseline trace to "trace-mig.txt" is the only handling they ever get.
     */
    internal fun markAsMigratedIfNoStartTime(dirAndStartTime: Pair<File, Long?>) {
        runCatching {
            val (sessionDir, startTime) = dirAndStartTime
            if (startTime != null) return

            // Rename the baseline trace to mark the session as migrated
            BackgroundAnrCacheDir.searchForTraceBaselineFile(
                sessionDir = sessionDir
            )?.rename(newName = "trace-mig.txt")

            logVerbose("ANRs-V2 -> Session ${sessionDir.name} marked as migrated (no start time available)")
        }.runOrReportError("ANRs-V2 -> Couldn't mark timeless session as migrated")
    }

    private fun validate(
        ctx: Context,
        dirAndStartTime: Pair<File, Long?>,
        upperLine: Long
    ): ValidationResult {
        val (sessionDir, startTime) = dirAndStartTime
        val traceBaselineFile = runCatching {
            BackgroundAnrCacheDir.searchForTraceBaselineFile(
                sessionDir = sessionDir
            )
        }.getOrReportError(null, "ANRs-V2 -> Error while searching for baseline file")
        // requireNotNull cannot fail here because sessions with a null start time were filtered
        // out before validation.
        traceBaselineFile ?: return ValidationResult.Invalid(requireNotNull(startTime), null)

        var latestCappedTimestamp: Long? = null
        val result = runCatching {
            // Check if there is an incident for the session
            // Picks the latest exit info recorded before the upper limit

            val reasonableInfoCollection = exitInfoExtractor
                .extract(ctx, requireNotNull(startTime))
                .infoList

            logVerbose("ANRs-V2 -> Reasonable Info for session ${sessionDir.name} $reasonableInfoCollection")

            // Takes the last entry, in the extractor's order, whose timestamp is strictly below
            // the bound, so exit infos belonging to newer sessions are skipped.
            val prominentInfo = reasonableInfoCollection
                .lastOrNull { info -> info.timestamp < upperLine }

            logVerbose("ANRs-V2 -> Prominent info for session ${sessionDir.name} $prominentInfo")

            // An entry counts only if it is an ANR and its OS trace was copied into the baseline
            // file; a failed copy falls through to the no-incident path.
            prominentInfo
                ?.takeIf { it.isAnr() && copyTrace(traceBaselineFile, it) }
                ?.also { anrInfo ->
                    latestCappedTimestamp = anrInfo.timestamp
                    logVerbose("ANRs-V2 -> An incident detected for session ${sessionDir.name}")
                    // The rename to "trace-vld.txt" is what migrate later searches for through
                    // searchForValidatedTraceFile.
                    traceBaselineFile.rename(newName = "trace-vld.txt")
                    return@runCatching toMigratable(
                        dirAndStartTime,
                        anrInfo,
                        latestCappedTimestamp
                    )
                }

            logVerbose("ANRs-V2 -> No incidents detected for session ${sessionDir.name}")
            // Renaming marks the session as handled, so a later run will not validate it again.
            traceBaselineFile.rename(newName = "trace-mig.txt")
            return@runCatching ValidationResult.Invalid(startTime, latestCappedTimestamp)
        }.runOrReportError("ANRs-V2 -> Couldn't validate session")

        if (result.exceptionOrNull() != null) {
            // A session whose validation throws is also marked as migrated, so it is not retried
            // on later runs.
            traceBaselineFile.rename(newName = "trace-mig.txt")
        }

        return result.getOrElse { ValidationResult.Invalid(requireNotNull(startTime), latestCappedTimestamp) }
    }

    /**
     * isBackground is the negation of isExplicitlyInForeground, so an exit info that does not
     * explicitly report foreground is treated as background.
     */
    private fun toMigratable(
        dirAndStartTime: Pair<File, Long?>,
        info: OSExitInfo,
        anrTimeStamp: Long?
    ): ValidationResult.Migratable = ValidationResult.Migratable(
        dirAndStartTime.first,
        requireNotNull(dirAndStartTime.second),
        !info.isExplicitlyInForeground(),
        anrTimeStamp
    )

    private fun migrate(
        ctx: Context,
        migratable: ValidationResult.Migratable
    ): Anr? {
        val (sessionDir, _, isBackground) = migratable

        val validatedTraceFile = runCatching {
            BackgroundAnrCacheDir.searchForValidatedTraceFile(
                sessionDir = sessionDir
            )
        }.getOrReportError(null, "ANRs-V2 -> Error while searching for validated trace file")

        validatedTraceFile ?: return null

        // Background ANRs need isEnabled and foreground ANRs need isAnrV2Enabled. When the
        // matching flag is off, the session is skipped and its validated trace keeps its name.
        if (!isBackgroundEnabled(isBackground) && !isForegroundEnabled(isBackground)) {
            return null
        }

        return runCatching {
            val state = StateSnapshotCaptor.getStateSnapshot(sessionDir)
            // Repro steps are trimmed before the screenshots directory is derived from the same
            // state.
            state.dropReproStepsIfNeeded(16)

            val screenshotsDir = state?.getScreenshotsDir(reproScreenshotsDir, 16)

            Anr.Factory().createOSAnr(
                ctx,
                validatedTraceFile.inputStream(),
                state,
                IncidentMetadata.Factory.create(),
                sessionDir.name,
                screenshotsDir,
                isBackground
            )?.apply {
                // These steps run only when createOSAnr returns a record. On a null result the
                // validated trace is not renamed and no record is stored.
                anrState = 1
                validatedTraceFile.rename(newName = "trace-mig.txt")
                anrVersion = "v2"
                AnrReportsDbHelper.insert(this)
                logVerbose("ANRs-V2 -> Session ${sessionDir.name} migrated")
            }
        }.onFailure {
            // Any thrown error also renames the validated trace, so a session that fails to build
            // is not retried.
            validatedTraceFile.rename(newName = "trace-mig.txt")
        }.getOrReportError(null, "ANRs-V2 -> Error while creating Anr incident.")

    }

    private fun isBackgroundEnabled(isBackground: Boolean): Boolean =
        isBackground && configurationsProvider.isEnabled

    private fun isForegroundEnabled(isBackground: Boolean): Boolean =
        !isBackground && configurationsProvider.isAnrV2Enabled

    /**
     * Overwrites the baseline file with the exit info's trace stream and returns whatever
     * safelyActOnTraceStream reports as the outcome.
     */
    private fun copyTrace(baselineFile: File, info: OSExitInfo): Boolean =
        info.safelyActOnTraceStream { traceInput ->
            baselineFile.outputStream().use { traceInput.copyTo(it) }
        }

}
