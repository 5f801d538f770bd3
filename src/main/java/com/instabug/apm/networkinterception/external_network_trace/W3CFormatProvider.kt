/*
 * Builds a traceparent value from a timestamp and a random pid, each padded or cut to 8 hex
 * digits, and returns it together with the raw inputs.
 */
package com.instabug.apm.networkinterception.external_network_trace

import com.instabug.apm.di.Provider
import kotlin.math.abs

internal class W3CFormatProvider(
    private val timestampProvider: Provider<Long>,
    private val randomIntProvider: Provider<Long>
) : Provider<W3CFormatDetails> {

    /**
     * Pads short hex with leading zeros and keeps only the last 8 digits of longer ones; for
     * example, "abc" becomes "00000abc".
     */
    private fun String.to0Prefixed8CharHex() = when(8 - length) {
        0 -> this
        in Int.MIN_VALUE until 0 -> substring(startIndex = abs(8 - length))
        else -> buildString {
            repeat(8 - this@to0Prefixed8CharHex.length) {
                append("0")
            }
            append(this@to0Prefixed8CharHex)
        }
    }

    /**
     * @return Formatted with `{trace-id}` and `{parent-id}` injected values. The ID format follows W3C spec
     */
    override fun invoke(): W3CFormatDetails {
        val timestampSeconds = timestampProvider()
        val pid = randomIntProvider()

        val pidHex = pid.toString(radix = 16).to0Prefixed8CharHex() // Example: 33c22be5
        val timestampHex = timestampSeconds.toString(radix = 16).to0Prefixed8CharHex() // Example: 0c6bb5f2

        // With the example values, the trace ID is 0c6bb5f233c22be50c6bb5f233c22be5, which is 32
        // hex digits.
        val traceIdFormat = "{timestamp}{pid}{timestamp}{pid}"
            .replace("{timestamp}", timestampHex)
            .replace("{pid}", pidHex)

        val parentIdFormat = "4942472d{pid}"
            .replace("{pid}", pidHex)

        // For the example values, the result reads 00-<trace ID>-4942472d33c22be5-01.
        val formatted = "00-{trace-id}-{parent-id}-01"
            .replace("{trace-id}", traceIdFormat)
            .replace("{parent-id}", parentIdFormat)

        return W3CFormatDetails(pid, timestampSeconds, formatted)
    }

    companion object

}
