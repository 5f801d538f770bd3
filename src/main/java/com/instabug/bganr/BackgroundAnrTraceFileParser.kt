/*
 * Splits a trace stream into thread blocks, drops blank blocks, wraps each remaining block in a
 * ThreadObject and feeds them in stream order to one ThreadsAggregator. The aggregator is bounded
 * by a thread limit and a per-thread frame limit, and its finish() produces the returned JSON
 * object and array.
 */
package com.instabug.bganr

import com.instabug.commons.di.CommonsLocator

import java.io.InputStream

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses a trace stream thread by thread and aggregates the result into JSON.
 */
internal class BackgroundAnrTraceFileParser {

    /**
     * Lets Java callers omit the limits; the defaults are read from the threading limits provider
     * on each call.
     */
    @JvmOverloads
    operator fun invoke(
        traceStream: InputStream,
        message: String,
        exception: String,
        threadLimit: Int = CommonsLocator.threadingLimitsProvider.provideThreadsLimit(),
        framesLimit: Int = CommonsLocator.threadingLimitsProvider.provideFramesLimit()
    ): Pair<JSONObject, JSONArray> {
        val aggregator = ThreadsAggregator(
            threadsLimit = threadLimit,
            framesLimitPerThread = framesLimit,
            message = message,
            exception = exception
        )
        // The stream is consumed in full before finish() is called, so every block is aggregated
        // first.
        ThreadBlocksStream().invoke(traceStream)
            .filterNot(String::isBlank)
            .map(::ThreadObject)
            .forEach(aggregator::processNewThread)

        return aggregator.finish()
    }
}
