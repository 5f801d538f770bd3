package com.instabug.apm.model

/** When a stage of an app launch started (wall clock and monotonic) and ended, and on which screen. */
class AppLaunchStageDetails {
    var stageStartTimeStampMicro: Long = 0
    var stageStartTimeMicro: Long = 0
    var stageEndTimeMicro: Long = 0
    var stageScreenName: String? = null

    val startTimeStampMicro: Long get() = stageStartTimeStampMicro
    val durationMicro: Long get() = stageEndTimeMicro - stageStartTimeMicro
}
