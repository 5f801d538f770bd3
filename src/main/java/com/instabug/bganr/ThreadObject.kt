/*
 * Parses one thread's text block: a quoted-name header with optional daemon, prio, tid and state,
 * frame lines indented by two spaces and starting with "at", and a group="..." line. isMain and
 * isTerminated read the header through a lazily built matcher. The JSON builders run the header
 * regex again and scan frames through a lazy sequence. Regex misses are swallowed, so a missing
 * field is left out or reads as false.
 */
package com.instabug.bganr

import java.util.regex.Matcher
import java.util.regex.Pattern
import org.json.JSONObject

internal class ThreadObject(
    private val threadBlock: String
) {
    // Header line groups: 1 = name, 2 = priority, 3 = tid, 4 = state
    private val attrsMatcher: Matcher by lazy {
        val headerLinePattern =
            Pattern.compile("""^"(.*)"(?: daemon)*(?: prio=(\d+))*(?: tid=(\d+))*(?: ([a-zA-Z]+))*(?: .*)*""")
        val matcher = headerLinePattern.matcher(threadBlock)
        // The result of find() is ignored. With no header match, group() throws, and the
        // runCatching callers turn that into false.
        matcher.find()
        matcher
    }

    fun isMain(): Boolean =
        runCatching { attrsMatcher.group(1)?.equals("main", ignoreCase = true) }.getOrNull()
            ?: false

    fun isTerminated(): Boolean = runCatching {
        attrsMatcher.group(4)?.equals(Thread.State.TERMINATED.name, ignoreCase = true)
    }.getOrNull()
        ?: false

    /**
     * Uses only the first frame's location. For example, "B.java:10" stays as it is, "Native
     * Method" becomes "Native Method:-2", and "Unknown Source" becomes "Unknown Source:-1".
     * Returns null when there are no frames.
     */
    private fun getErrorLocation(): String? =
        getFramesAndLocationSequence().firstOrNull()?.second?.let { location ->
            if (location.matches("""(.*):(.*)""".toRegex())) {
                location
            } else {
                // No line number: -2 for native frames, -1 otherwise
                "$location:${if (location.equals("Native Method", ignoreCase = true)) -2 else -1}"
            }
        }

    // Yields each formatted frame paired with the location inside its parentheses
    private fun getFramesAndLocationSequence() = sequence {
        // Group 1 is the frame text with its parentheses and group 2 is the text inside them. For
        // example, "  at a.B.c(B.java:10)" yields "\t at a.B.c(B.java:10)\n" paired with
        // "B.java:10".
        val stackFrameInBody =
            Pattern.compile(""" {2}at (.*\((.*)\))""")
                .matcher(threadBlock)

        // try (not runCatching): a sequence may only yield from its own scope, not from a lambda.
        try {
            // The loop ends at the first failed find(). Any exception also ends the sequence, and
            // frames already yielded are kept.
            while (stackFrameInBody.find()) {
                yield(
                    String.format(
                        "\t at %s\n",
                        stackFrameInBody.group(1)
                    ) to stackFrameInBody.group(2)
                )
            }
        } catch (_: Exception) {
        }
    }

    private fun getStackTraceAndDroppedCount(
        framesLimit: Int = Int.MAX_VALUE,
        exception: String? = null
    ): Pair<String, Int> {
        // onEach runs before filter for each element of the lazy sequence, so framesCount counts
        // every frame, including those past the limit. For example, a limit of 2 with 5 frames
        // appends 2 frames and leaves framesCount at 5.
        var framesCount = 0

        val stackTrace = buildString {
            exception?.let {
                append(it)
                append('\n')
            }
            getFramesAndLocationSequence()
                .onEach { framesCount++ }
                .filter { framesCount <= framesLimit }
                .forEach { append(it.first) }
        }

        // Continuing the example, 5 - 2 gives 3 dropped frames. When the frames fit the limit, or
        // the default Int.MAX_VALUE is used, the difference is not positive and 0 is used.
        val droppedFrames = (framesCount - framesLimit).takeIf { it > 0 } ?: 0

        return stackTrace to droppedFrames
    }

    private fun getThreadMetaObject(): JSONObject {
        val threadObject = JSONObject()
        val headerLinePattern =
            Pattern.compile("""^"(.*)"(?: daemon)*(?: prio=(\d+))*(?: tid=(\d+))*(?: ([a-zA-Z]+))*(?: .*)*""")
        val matcher = headerLinePattern.matcher(threadBlock)
        matcher.find()

        // One runCatching covers all four puts, so a missing header match leaves out every header
        // key. A non-numeric tid or prio is skipped.
        runCatching {
            matcher.group(1)?.let { threadObject.put("threadName", it) }
            matcher.group(3)?.toLongOrNull()?.let { threadObject.put("threadId", it) }
            matcher.group(2)?.toIntOrNull()?.let { threadObject.put("threadPriority", it) }
            matcher.group(4)?.let { threadObject.put("threadState", it) }
        }

        val attributesLinePattern =
            Pattern.compile("""group="(.*)"""").matcher(threadBlock)
        attributesLinePattern.find()

        // If no group line is found, group(1) throws and the threadGroup key is left out.
        runCatching {
            threadObject.put(
                "threadGroup",
                attributesLinePattern.group(1)?.let { JSONObject().put("name", it) }
            )
        }

        return threadObject
    }

    fun getAsArrayElement(isTrueMain: Boolean, framesLimit: Int): JSONObject =
        JSONObject().also {
            val threadJson = getThreadMetaObject()
            val (stackFrames, droppedFramesCount) = getStackTraceAndDroppedCount(framesLimit)

            // True only when this thread is named main and the caller marks it as the real main
            // thread. Array entries are never marked as crashing.
            threadJson.put("isMain", isMain() && isTrueMain)
            threadJson.put("isCrashing", false)
            threadJson.put("stackTrace", stackFrames)
            threadJson.put("droppedFrames", droppedFramesCount)

            it.put("thread", threadJson)
        }

    fun getAsDetailsObject(message: String, exception: String): JSONObject =
        JSONObject().also {
            val threadJson = getThreadMetaObject()
            val errorJson = JSONObject()
            errorJson.put("name", message)
            errorJson.put("exception", exception)
            // This stack trace has no frame limit and starts with the exception line.
            errorJson.put("stackTrace", getStackTraceAndDroppedCount(exception = exception).first)
            getErrorLocation()?.let { location -> errorJson.put("location", location) }

            it.put("thread", threadJson)
            it.put("error", errorJson)
        }
}
