/*
 * Pairs the exit info baseline preference key with its default value, -1.
 */
package com.instabug.terminations

internal object Constants {
    object Preferences {
        val exitInfoBaselineSpecs: Pair<String, Long> = Pair("trm_os_exit_info_time_baseline", -1L)
    }
}
