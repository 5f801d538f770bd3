/*
 * Flat, storable record of one composable trace, its spans held as a JSON array string.
 */
package com.instabug.apm.compose.compose_spans.model

internal data class ComposeSpansCacheModel(
    val name: String?,
    val spansJsonString: String?,
    val shouldShowAsScreen: Boolean,
    val startTimestampMicros: Long,
    val durationMicros: Long,
)
