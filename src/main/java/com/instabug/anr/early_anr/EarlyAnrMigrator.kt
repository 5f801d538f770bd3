/*
 * Turns process exits recorded by the OS into ANR reports stored in the local database. On invoke,
 * if ANR v2 and the last SDK state are both enabled, it fetches exit records and keeps foreground
 * ANRs that are not already migrated. It builds an Anr from each trace stream and inserts it. If
 * the block finishes without throwing, the last migration time is then set to now, and any error
 * is reported instead of thrown.
 */
package com.instabug.anr.early_anr

import android.content.Context

import com.instabug.anr.cache.AnrReportsDbHelper
import com.instabug.anr.configuration.AnrConfigurationProvider
import com.instabug.anr.model.Anr
import com.instabug.commons.OSExitInfo
import com.instabug.commons.OSExitInfoExtractor
import com.instabug.commons.isAnr
import com.instabug.commons.isExplicitlyInForeground
import com.instabug.commons.logging.logDebug
import com.instabug.commons.logging.runOrReportError
import com.instabug.commons.models.IncidentMetadata
import com.instabug.commons.utils.updateScreenShotAnalytics
import com.instabug.crash.Constants
import com.instabug.library.core.InstabugCore
import com.instabug.library.model.State
import com.instabug.library.util.TimeUtils

class EarlyAnrMigrator(
    private val configurationsProvider: AnrConfigurationProvider,
    private val infoExtractor: OSExitInfoExtractor
) : IEarlyAnrMigrator {

    private fun createEarlyAnr(info: OSExitInfo, ctx: Context): Anr? {
        // With no trace stream the exit is skipped, and mapNotNull drops the null.
        val stream = info.traceStream.invoke() ?: return null
        logDebug("ANRs-V2 -> found Anr $info and added for sync ")
        // Device state is captured for each ANR at migration time.
        val state = State.getNonChangingState(ctx)

        updateScreenShotAnalytics(state)
        return Anr
            .Factory()
            .createEarlyAnr(
                context = ctx,
                stream = stream,
                state = state,
                incidentMetadata = IncidentMetadata.Factory.create()
            )
    }

    /**
     * when the migration is performed for the first time, it will fetch max 5 anr
     * then when another migration started
     *  it will fetch from last migration time, until now
     */
    private fun getInfoList(
        extractor: OSExitInfoExtractor,
        ctx: Context
    ): List<OSExitInfo>? {
        // The stored time still holds its default only before the first migration; that run takes
        // the latest five exits.
        return if (isLastMigrationTimeHasDefaultValue()) {
            extractor.extractByCount(ctx, 5)
        } else {
            extractor.extract(ctx, configurationsProvider.getLastEarlyAnrMigrationMillis()).infoList
        }

    }

    private fun isLastMigrationTimeHasDefaultValue(): Boolean {
        // The default is the second element of the preference's key/default pair.
        val hasDefaultValue = configurationsProvider.getLastEarlyAnrMigrationMillis() ==
                Constants.Preferences.LAST_EARLY_ANR_MIGRATION_MILLS.second

        if (hasDefaultValue) {
            logDebug("ANRs-V2 -> last migration time is ${configurationsProvider.getLastEarlyAnrMigrationMillis()}")
        }

        return hasDefaultValue
    }

    private fun updateLastMigrationTime() {
        configurationsProvider.setLastEarlyAnrMigrationMillis(TimeUtils.currentTimeMillis())
    }

    override fun invoke(ctx: Context, migratedAnrsTimestamps: List<Long>) {
        runCatching {
            // If either flag is false the chain yields null, so nothing is extracted or inserted.
            infoExtractor.takeIf { configurationsProvider.isAnrV2Enabled() }
                ?.takeIf { InstabugCore.isLastSDKStateEnabled(ctx) }
                ?.let { extractor ->
                    logDebug("ANRs-V2 -> getting exit info")
                    getInfoList(extractor, ctx)
                        ?.also { list -> logDebug("ANRs-V2 -> filtering exit info list $list") }
                        ?.filter { info -> info.isAnr() && info.isExplicitlyInForeground() }
                        ?.filterNot { info -> info.timestamp in migratedAnrsTimestamps }
                        ?.mapNotNull { info ->
                            createEarlyAnr(
                                info,
                                ctx
                            )
                        }
                        ?.forEach { anr -> AnrReportsDbHelper.insert(anr) }
                }

            // This runs even when the flags skip extraction, so the next run looks back only to
            // this moment.
            updateLastMigrationTime()
        }.runOrReportError(
            "ANRs-V2 -> something went wrong while capturing early anr",
            true
        )
    }
}
