/*
 * Holds one stored flow with its timing, end reason, session id and attributes, as built by the
 * cursor parser.
 */
package com.instabug.apm.appflow.model

internal class AppFlowCacheModel(
    val name: String,
    val startTimeStampMicro: Long,
    val startTimeMicro: Long,
    val endTimeMicro: Long?,
    val endReason: Int,
    val isBackground: Boolean,
    val firstCoreSessionId: String?,
    val attributes: Map<String, String>,
) {
    /**
     * Null when the end is missing or earlier than the start; for example, start 1000 with end
     * 3500 gives 2500.
     */
    val durationMicro: Long?
        get() =
            endTimeMicro
                ?.takeIf { it >= startTimeMicro }
                ?.let { it - startTimeMicro }
}
