package com.instabug.commons.diagnostics

object DiagnosticsConstants {
    object Preferences {
        val CRASH_DIAGNOSTICS_AVAILABILITY = "is_crash_diagnostics_available" to true

        /**
         * Baseline timestamp used when extracting OS exit info.
         */
        val exitInfoBaselineSpecs: Pair<String, Long> = "os_exit_info_time_baseline" to -1L
    }
}
