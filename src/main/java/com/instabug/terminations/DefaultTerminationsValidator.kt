/*
 * Decides whether a termination time counts as a valid termination relative to the first
 * foreground time, using the configured threshold.
 */
package com.instabug.terminations

import com.instabug.terminations.configuration.TerminationsConfigurationProvider

internal class DefaultTerminationsValidator(
    private val configProvider: TerminationsConfigurationProvider
) : TerminationsValidator {
    override fun invoke(firstFGTime: Long, trmTime: Long): Boolean {
        // For example, firstFGTime 5000 and trmTime 3000 give 2000, which is valid only if the
        // threshold is at least 2000. Equal times, or trmTime after firstFGTime, give false.
        val elapsed = firstFGTime - trmTime
        return elapsed > 0 && elapsed <= configProvider.getThreshold()
    }


    object Factory {
        operator fun invoke(
            configProvider: TerminationsConfigurationProvider
        ): DefaultTerminationsValidator {
            return DefaultTerminationsValidator(
                configProvider
            )
        }
    }
}
