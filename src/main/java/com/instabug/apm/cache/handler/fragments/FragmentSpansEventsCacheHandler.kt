/*
 * Stores a fragment span's events under the span's id and reads them back by that id.
 */
package com.instabug.apm.cache.handler.fragments

import com.instabug.apm.cache.model.FragmentSpansEventCacheModel
import com.instabug.apm.fragment.model.FragmentSpansEvent

internal interface FragmentSpansEventsCacheHandler {
    fun saveEvents(events: List<FragmentSpansEvent>, fragmentId: Long)
    fun getEventsForFragment(fragmentId: Long): List<FragmentSpansEventCacheModel>
}
