package com.instabug.crash

/** The crash parts' preference keys with their defaults. */
object Constants {
    object Preferences {
        val ANR_AVAILABILITY = "anr_availability" to true
        val ANR_V2_AVAILABLE = "anr_v2_availability" to false
        val LAST_EARLY_ANR_MIGRATION_MILLS = "last_early_anr_migration_millis" to 0L
    }
}
