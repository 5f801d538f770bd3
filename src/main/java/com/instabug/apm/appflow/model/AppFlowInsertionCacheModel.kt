/*
 * Holds the values written when a flow row is first inserted: the flow's start data and its launch
 * and session context.
 */
package com.instabug.apm.appflow.model

internal class AppFlowInsertionCacheModel(
    val name: String,
    val timeStampMicro: Long,
    val timeMicro: Long,
    val appLaunchId: String,
    val apmSessionId: String?,
    val coreSessionId: String?,
    val isBackground: Boolean,
)
