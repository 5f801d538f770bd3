/*
 * Cached fragment record with its id, name, session id and list of span events.
 */
package com.instabug.apm.cache.model

internal data class FragmentSpansCacheModel(
    val id: Long,
    val name: String,
    private val sessionId: String,
    val events: MutableList<FragmentSpansEventCacheModel> = mutableListOf()
)
