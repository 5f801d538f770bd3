package com.instabug.commons

import android.content.Context

/**
 * An abstraction layer to retrieve the OS exit info details.
 * In the case of Android 11+ / R, this is done via
 * [android.app.ActivityManager.getHistoricalProcessExitReasons] with the
 * baseline utility used to retrieve exit details after any points in time, preventing
 * duplicates.
 *
 * Apart from passive retrievals, we need a way to actively inquire some of the most recently
 * recorded data of the ongoing / most recent app process.
 * This interface provides a way to achieve this across all supported Android versions.
 *
 */
interface OSExitInfoExtractor {
    /**
     * @param extractionBaseline A baseline timestamp that prevents duplicated pulls from the OS.
     * At first call, one should pass an abstract baseline of `0`, or anything older than the tracked
     * records on the OS side, and use the [Result.currentBaseline] from the returned [Result]
     * to be used in consequent calls.
     */
    fun extract(ctx: Context, extractionBaseline: Long): Result

    /**
     * @param count Number of records to pull. When passed `1`, one should expect only the latest recorded value.
     */
    fun extractByCount(ctx: Context, count: Int): List<OSExitInfo>

    class Result(
        val oldBaseline: Long,
        val currentBaseline: Long,
        val infoList: List<OSExitInfo>
    )
}
