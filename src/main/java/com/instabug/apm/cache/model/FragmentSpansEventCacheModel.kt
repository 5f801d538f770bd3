/*
 * Cached span event of a fragment: name, start time, duration and the id of its fragment.
 */
package com.instabug.apm.cache.model

internal data class FragmentSpansEventCacheModel(
    private val id: Long,
    val name: String,
    val startTime: Long,
    val duration: Long,
    private val fragmentId: Long
)
