/*
 * Pairs a non-null attribute key and value with the id of their flow, for insertion.
 */
package com.instabug.apm.appflow.model

internal class AppFlowAttributeInsertionCacheModel(
    val flowId: Long,
    val key: String,
    val value: String,
)
