/*
 * Turns the OS's process-exit records into OSExitInfo values, either the ones newer than a
 * baseline timestamp or up to a given count.
 */
package com.instabug.commons

import android.annotation.SuppressLint
import android.content.Context
import com.instabug.commons.utils.getActivityManager
import com.instabug.commons.utils.getExitInfo

/** Reads the app's exit records from the OS (Android R+: ActivityManager's historical exit reasons). */
@SuppressLint("NewApi")
class DefaultOSExitInfoExtractor : OSExitInfoExtractor {
    override fun extract(ctx: Context, extractionBaseline: Long): OSExitInfoExtractor.Result {
        val infos = ctx.getExitInfo().filter { it.timestamp > extractionBaseline }.map(::toOSExitInfo)
        // The returned baseline is the newest record's timestamp and stays at the old one when
        // nothing is newer. For example, baseline 1000 with records at 1200 and 1500 gives 1500
        // and both records, oldest first.
        val current = infos.maxOfOrNull { it.timestamp } ?: extractionBaseline
        return OSExitInfoExtractor.Result(extractionBaseline, current, infos.sortedBy { it.timestamp })
    }

    override fun extractByCount(ctx: Context, count: Int): List<OSExitInfo> =
        ctx.getActivityManager().getHistoricalProcessExitReasons(null, 0, count).map(::toOSExitInfo)

    /**
     * The trace stream is fetched only when the supplier is called, and a failure to get it yields
     * null.
     */
    private fun toOSExitInfo(info: android.app.ApplicationExitInfo) =
        OSExitInfo(info.reason, info.timestamp, info.importance) { runCatching { info.traceInputStream }.getOrNull() }
}
