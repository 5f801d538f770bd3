package com.instabug.apm.fragment.model

/**
 * A fragment span with its timing data.
 *
 * @property name Span name.
 * @property startTime Start time.
 * @property duration Span duration.
 * @property startTimeNano Optional nanosecond precision start time.
 */
internal data class FragmentSpansEvent(
    val name: String,
    val startTime: Long,
    val duration: Long = 0,
    val startTimeNano: Long = 0
)
