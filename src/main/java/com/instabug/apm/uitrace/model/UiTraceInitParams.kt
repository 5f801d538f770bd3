/*
 * Bundles the id, timing, battery, power-save, orientation and naming values used to start a UI
 * trace.
 */
package com.instabug.apm.uitrace.model

internal data class UiTraceInitParams(
    val traceId: Long,
    val timeStampMicros: Long,
    val startTimeMicro: Long,
    val batteryLevel: Int,
    val isPowerSaveModeEnabled: Boolean?,
    val screenOrientation: String,
    val name: String,
    val screenTitle: String,
    val isUserDefined: Boolean
)
