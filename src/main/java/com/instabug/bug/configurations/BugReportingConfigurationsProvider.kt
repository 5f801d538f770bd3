/*
 * Extends the repro configurations provider with bug reporting consent limits, the last fetched
 * locale, usage and rate limit flags, user consent, and a cache restore.
 */
package com.instabug.bug.configurations

import com.instabug.library.visualusersteps.ReproConfigurationsProvider

interface BugReportingConfigurationsProvider : ReproConfigurationsProvider {

    val consentDescriptionChaLimit: Int
    val consentKeyLimitCharacterLimit: Int
    var consentsLimit: Int
    var lastFetchedLocale: String
    var isBugReportingUsageExceeded: Boolean
    fun isBugReportingRateLimited(): Boolean
    var isUserConsentAvailable: Boolean
    fun restoreFromCache()
    fun setBugReportingLimitedUntil(seconds: Int)
    fun setLastBugRequestStartedAt(timeInMillis: Long)
}
