/*
 * Pairs each backend configuration key with the default used when the key is absent. Gaps are in
 * seconds, so the modals default of 24 hours is 86400.
 */
@file:JvmName("ProactiveReportingConfigHandlerKt")

package com.instabug.bug.proactivereporting.configs

import java.util.concurrent.TimeUnit

val ENABLED_KEY = "enabled" to true

val DROP_LOGS_KEY = "drop_state_logs" to true

val MODALS_GAP_KEY = "gap_between_modals_seconds" to TimeUnit.HOURS.toSeconds(24)

val DETECTION_GAP_KEY = "modal_delay_after_detection_seconds" to 2L
