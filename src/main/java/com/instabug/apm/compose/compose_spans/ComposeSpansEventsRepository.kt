/*
 * Accepts Compose span events; implementations decide how each one is kept.
 */
package com.instabug.apm.compose.compose_spans

import com.instabug.apm.compose.compose_spans.model.ComposeSpanEvent

internal interface ComposeSpansEventsRepository {
    fun addEvent(event: ComposeSpanEvent)
}
