/*
 * Lazily reads a trace, keeps the lines between the DALVIK THREADS header and the end marker, and
 * yields each thread block once a blank line closes it.
 */
package com.instabug.bganr

import java.io.InputStream

class ThreadBlocksStream {
    /**
     * Kept across calls, so lines after the last blank line stay here for the next invoke.
     */
    private val threadBlockBuilder = StringBuilder()

    // Splits the "DALVIK THREADS" section of a trace into blank-line separated thread blocks
    operator fun invoke(traceStream: InputStream): Sequence<String> {
        // Only one iteration is allowed, because useLines closes the reader after the first pass.
        return sequence {
            traceStream.bufferedReader().useLines {
                it
                    .dropWhile { !it.matches("DALVIK THREADS \\(\\d*\\):".toRegex()) }
                    .takeWhile { !it.matches("----- end \\d* -----".toRegex()) }
                    .filterNot { it.matches("DALVIK THREADS \\(\\d*\\):".toRegex()) }
                    .onEach { threadBlockBuilder.appendLine(it) }
                    .forEach { finalizeBlockIfPossible(it) }
            }
        }.constrainOnce()
    }

    private suspend fun SequenceScope<String>.finalizeBlockIfPossible(line: String) {
        if (line.isNotBlank()) return
        yield(threadBlockBuilder.toString())
        threadBlockBuilder.clear()
    }
}
