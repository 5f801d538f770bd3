/*
 * Converts a cached UI trace's microsecond durations into whole seconds, and its summed small and
 * large drop durations into whole milliseconds.
 */
@file:JvmName("UiTraceExtKt")

package com.instabug.apm.uitrace.util

import com.instabug.apm.cache.model.UiTraceCacheModel
import java.util.concurrent.TimeUnit

internal fun UiTraceCacheModel.getTotalDurationInSeconds() =
    TimeUnit.MICROSECONDS.toSeconds(duration)

internal fun UiTraceCacheModel.getTotalHangDurationMillis() =
    TimeUnit.MICROSECONDS
        .toMillis(smallDropsDuration + largeDropsDuration)
