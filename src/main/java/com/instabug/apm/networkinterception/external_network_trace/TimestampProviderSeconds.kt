/*
 * Supplies the current wall-clock time as whole seconds since the Unix epoch.
 */
package com.instabug.apm.networkinterception.external_network_trace

import com.instabug.apm.di.Provider
import java.util.concurrent.TimeUnit

internal class TimestampProviderSeconds(

): Provider<Long> {
    override fun invoke(): Long {
        val timestamp: Long = System.currentTimeMillis()
        // The conversion truncates, so 1999 ms becomes 1 second.
        return TimeUnit.MILLISECONDS.toSeconds(timestamp)
    }
}
