package com.instabug.apm.cache.handler.fragments

import com.instabug.apm.cache.model.FragmentSpansCacheModel
import com.instabug.apm.fragment.model.FragmentSpans

internal interface FragmentSpansCacheHandler {
    /** The new span's id, -1 or null when it couldn't be saved. */
    fun saveFragment(fragmentSpans: FragmentSpans): Long?

    /** Keeps the newest [limit] spans of the session; gives how many were dropped. */
    fun trimToLimit(sessionId: String, limit: Int): Int?
    fun trimToLimit(limit: Int)
    fun getFragmentsForSession(sessionId: String): List<FragmentSpansCacheModel>
    fun clearAll()

    /** Drops spans without a session left by earlier launches: no session of theirs will come. */
    fun dropInvalidDanglingOccurrences()

    /** Moves this launch's spans without a session into [sessionId]; gives how many moved. */
    fun migrateDanglingOccurrencesIfPossible(sessionId: String): Int
}
