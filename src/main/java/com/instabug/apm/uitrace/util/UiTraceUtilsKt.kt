/*
 * Helpers for automatic UI traces that build end parameters from an activity and write debug log
 * lines when a trace starts or ends.
 */
@file:JvmName("UiTraceUtilsKt")

package com.instabug.apm.uitrace.util

import android.app.Activity
import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.uitrace.model.UiTraceEndParams
import com.instabug.apm.util.ClassModuleHelper
import com.instabug.apm.util.device.APMDeviceStateProvider

/**
 * Extension to get [UiTraceEndParams] from an [Activity]
 */
internal fun <ActivityType : Activity> ActivityType.getUiTraceEndParams(
    deviceStateProvider: APMDeviceStateProvider,
    elapsedTimeMicro: Long
): UiTraceEndParams {
    // Combines the screen name, the module name of the activity's class, the device refresh rate
    // for this activity and the caller's elapsed time in microseconds.
    return UiTraceEndParams(
        getScreenName(),
        ClassModuleHelper.getModuleName(javaClass),
        deviceStateProvider.getRefreshRate(this),
        elapsedTimeMicro
    )
}

internal fun Logger.logAutomaticUiTraceSuccessfullyStarted(screenName: String) {
    logSDKDebug(
        """Started Auto UI Trace for screen with name "$screenName"."""
    )
}

internal fun Logger.logAutomaticUiTraceSuccessfullyEnded(
    screenName: String,
    cacheModel: UiTraceCacheModel
) {
    // Both figures are truncated. A 2_500_000 µs trace prints as 2 seconds, and 1_500 plus 700 µs
    // of drops prints as 2 ms.
    logSDKDebug(
        "Ended Auto UI Trace for screen with name \"$screenName\".\n" +
            "Total duration: ${cacheModel.getTotalDurationInSeconds()} seconds\n" +
            "Total hang duration: ${cacheModel.getTotalHangDurationMillis()} ms"
    )
}
