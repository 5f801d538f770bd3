/*
 * Groups an optional name, key and value into one attribute record.
 */
package com.instabug.apm.appflow.model

internal data class AppFlowAttribute(
    val name: String?,
    val key: String?,
    val value: String?,
)
