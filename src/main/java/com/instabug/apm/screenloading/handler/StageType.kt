package com.instabug.apm.screenloading.handler

/** Slots of UiLoadingMetricHandler's activity stage times. */
internal object StageType {
    const val ON_CREATE_PRE = 0
    const val ON_CREATE = 1
    const val ON_START_PRE = 3
    const val ON_START = 4
    const val ON_RESUME_PRE = 6
    const val ON_RESUME = 7
}
