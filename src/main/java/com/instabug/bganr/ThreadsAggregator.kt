/*
 * Takes parsed threads one at a time and keeps at most threadsLimit array entries, holding one
 * slot for the first thread named main. That thread also supplies the details object. Terminated
 * non-main threads are only counted. finish() then writes the dropped and terminated counts into
 * the details.
 */
package com.instabug.bganr

import org.json.JSONArray
import org.json.JSONObject

internal class ThreadsAggregator(
    private val threadsLimit: Int,
    private val framesLimitPerThread: Int,
    private val message: String,
    private val exception: String
) {
    private val threadsArray = JSONArray()
    private var detailsObject = JSONObject()

    private var isMainProcessed = false
    private var totalThreadsCount = 0
    private var terminatedThreadsCount = 0

    // One slot stays reserved for the main thread until it has been processed
    private fun isThreadsLimitExceeded() =
        threadsArray.length() >= if (isMainProcessed) threadsLimit else threadsLimit - 1

    fun processNewThread(threadObject: ThreadObject) {
        totalThreadsCount += 1

        // Only the first thread named main is treated as the main block. Later ones count as
        // ordinary threads.
        val isMainBlock = threadObject.isMain() && !isMainProcessed

        if (threadObject.isTerminated() && !isMainBlock) {
            terminatedThreadsCount += 1
            return
        }

        // With threadsLimit 3, two other threads fit before main arrives, and main then takes the
        // third slot.
        if (!isMainBlock && isThreadsLimitExceeded()) {
            return
        }

        threadObject.getAsArrayElement(!isMainProcessed, framesLimitPerThread)
            .let { threadsArray.put(it) }

        if (!isMainBlock) return

        threadObject.getAsDetailsObject(message, exception).let { detailsObject = it }

        isMainProcessed = true
    }

    fun finish(): Pair<JSONObject, JSONArray> {
        // For example, 10 threads with 2 terminated and 3 stored give 5 dropped. If no main thread
        // was seen, the details hold only these counts.
        detailsObject.put(
            "droppedThreads",
            totalThreadsCount - terminatedThreadsCount - threadsArray.length()
        )
        detailsObject.put("terminatedThreads", terminatedThreadsCount)

        return detailsObject to threadsArray
    }
}
