package com.instabug.bug.preferences

import java.util.concurrent.TimeUnit

internal object PrefSpecs {
    // Repro attachments availability stored locally, assumed available by default
    val reproAttachmentsAvailability = "bugs_rsa_availability" to true

    val lastFetchedLocale = "bugs_last_fetched_locale" to ""

    val proactiveReportingAvailability = "proactive_reporting_enabled" to true

    val shouldDropLogs = "drop_state_logs" to true

    // How long from one modal to the next, in seconds
    val modalsGap = "gap_between_modals_seconds" to TimeUnit.HOURS.toSeconds(24)

    // How long after detection before showing a modal, in seconds
    val detectionGap = "modal_delay_after_detection_seconds" to 2L

    val lastModalTime = "last_modal_time_millis" to 0L
}
