package com.instabug.apm.fragment.model

/**
 * Internal model for capturing fragment span metadata.
 *
 * @property name Fragment name.
 * @property sessionId Tracks which session the fragment was captured in.
 * @property events List of captured fragment spans.
 */
internal data class FragmentSpans(
    val name: String,
    var sessionId: String? = null,
    val events: MutableList<FragmentSpansEvent> = mutableListOf()
)
