/*
 * Both outputs are lazy, so each is built once on first access, and thread states and stacks are
 * read at that moment. The strategy's threads are ordered with the crashing and main threads
 * first, cut to the threads limit, and given frames cut to the frames limit. The error's stack
 * trace uses its own frames limit and follows the whole cause chain.
 */
package com.instabug.commons.threading

import android.os.Looper
import com.instabug.commons.di.CommonsLocator
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns a crash into the report's JSON: [crashDetails] (the crashing thread and its error) and
 * [threadsDetails] (all threads with their frames, within the [ThreadingLimitsProvider] limits).
 */
class CrashDetailsParser(
    private val threadParsingStrategy: ThreadParsingStrategy,
    private val errorParsingStrategy: ErrorParsingStrategy,
    private val crashingThread: Thread? = null,
    private val limitsProvider: ThreadingLimitsProvider = CommonsLocator.threadingLimitsProvider
) {
    sealed class ThreadParsingStrategy {
        abstract val threads: Set<Thread>
        class Crashing(val thread: Thread) : ThreadParsingStrategy() {
            // Adds the given thread in case getAllStackTraces missed it; the set keeps it from
            // appearing twice.
            override val threads: Set<Thread> get() = Thread.getAllStackTraces().keys + thread
        }
        object Main : ThreadParsingStrategy() {
            override val threads: Set<Thread> get() = Thread.getAllStackTraces().keys + Looper.getMainLooper().thread
        }
    }

    sealed class ErrorParsingStrategy {
        abstract val throwable: Throwable
        class Crashing(override val throwable: Throwable) : ErrorParsingStrategy()
    }

    val crashDetails: JSONObject by lazy {
        JSONObject().apply {
            crashingThread?.let { put("thread", it.toJson()) }
            put("error", errorParsingStrategy.throwable.toErrorJson(limitsProvider.provideErrorThreadFramesLimit()))
        }
    }

    val threadsDetails: JSONArray? by lazy {
        val threads = threadParsingStrategy.threads
            .sortedByDescending { it == crashingThread || it == Looper.getMainLooper().thread }
            .take(limitsProvider.provideThreadsLimit())
        JSONArray().apply {
            threads.forEach { thread ->
                put(JSONObject().put("thread", thread.toJson()).put("stackTrace", thread.stackTrace.format(limitsProvider.provideFramesLimit())))
            }
        }
    }

    private fun Thread.toJson() = JSONObject()
        .put("name", name).put("id", id).put("state", state.name)
        .put("isMain", this == Looper.getMainLooper().thread).put("isCrashing", this == crashingThread)

    private fun Throwable.toErrorJson(framesLimit: Int): JSONObject = JSONObject()
        .put("name", javaClass.name)
        .put("message", message.orEmpty())
        .put("exception", toString())
        .put("stackTrace", stackTraceString(framesLimit))
        .apply { stackTrace.firstOrNull()?.let { put("location", "${it.fileName}:${it.lineNumber}") } }

    private fun Throwable.stackTraceString(framesLimit: Int): String = buildString {
        append(this@stackTraceString.toString()).append('\n').append(stackTrace.format(framesLimit))
        // Each cause adds its own frames under the same limit, so a chain of three throwables can
        // give up to three times the limit in frames.
        cause?.let { append("Caused by: ").append(it.stackTraceString(framesLimit)) }
    }

    /**
     * Each frame becomes a tab-indented line ending in a newline. A limit of 0 gives an empty
     * string, while a negative limit makes take throw.
     */
    private fun Array<StackTraceElement>.format(limit: Int) =
        take(limit).joinToString("") { "\t at $it\n" }
}
