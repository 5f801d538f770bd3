/*
 * Serves bug reporting configuration from one process-wide object, keeping most values in the bugs
 * shared preferences and the consent count limit in core preferences. The usage-exceeded flag is
 * cached in memory and loaded from preferences on first read, unless a write or restoreFromCache
 * has loaded it first. Rate limiting rests on two stored times: setBugReportingLimitedUntil adds
 * its duration to the request start stored by setLastBugRequestStartedAt, so that start must be
 * stored first. isBugReportingRateLimited then compares both times with the clock.
 */
package com.instabug.bug.configurations

import android.content.SharedPreferences
import com.instabug.bug.preferences.PrefSpecs
import com.instabug.bug.preferences.bugsPref
import com.instabug.bug.preferences.bugsPreferences
import com.instabug.bug.settings.BugSettings
import com.instabug.library.core.InstabugCore
import com.instabug.library.internal.sharedpreferences.corePref

internal object BugReportingConfigurationsProviderImpl : BugReportingConfigurationsProvider {

    private const val KEY_BUG_REPORTING_USAGE_EXCEEDED = "bug_reporting_usage_exceeded"
    private const val KEY_LAST_BUG_REPORTING_REQUEST_STARTED_AT = "last_bug_reporting_request_started_at"
    private const val KEY_BUG_REPORTING_RATE_LIMITED_UNTIL = "bug_reporting_rate_limited_until"

    private const val KEY_USER_CONSENT = "user_consent"

    /**
     * Memory copy of the stored usage-exceeded flag, valid only after isCacheLoaded becomes true.
     */
    @Volatile
    private var inMemoryUsageExceeded: Boolean = false
    private var isCacheLoaded = false

    override val consentKeyLimitCharacterLimit: Int = 24
    override val consentDescriptionChaLimit: Int = 125
    override var consentsLimit: Int by corePref("user_consent_limit", 6)
    override var lastFetchedLocale: String by bugsPref(spec = PrefSpecs.lastFetchedLocale)

    override val reproProxyAuthId: Int = 1

    /**
     * This value is [true] by default.
     */
    override var isReproStepsEnabledSDK: Boolean = true

    override var isReproScreenshotsAvailable: Boolean by bugsPref(PrefSpecs.reproAttachmentsAvailability)

    /**
     * This value is [true] by default.
     */
    override var isReproScreenShotsEnabledSDK: Boolean = true


    private fun getBugReportingLimitedUntil(): Long {
        // Yields 0 when nothing is stored or preferences are missing, which
        // isBugReportingRateLimited reads as no limit.
        return sharedPreferences?.getLong(KEY_BUG_REPORTING_RATE_LIMITED_UNTIL, 0) ?: 0
    }


    private fun getEditor(): SharedPreferences.Editor? = sharedPreferences?.edit()

    private fun getLastRequestStartedAt(): Long =
        sharedPreferences?.getLong(KEY_LAST_BUG_REPORTING_REQUEST_STARTED_AT, 0) ?: 0


    private val sharedPreferences: SharedPreferences?
        get() = bugsPreferences

    private fun isBugReportingEnabled(): Boolean {
        return BugSettings.getInstance().isBugReportingStateEnabled
    }

    private fun isReproFeaturesAvailable(): Boolean {
        return InstabugCore.isFeatureAvailable("REPRO_STEPS")
    }

    private fun restoreUsageExceededFromCache() {
        synchronized(this) {
            val usageExceeded = sharedPreferences?.getBoolean(
                KEY_BUG_REPORTING_USAGE_EXCEEDED,
                false
            ) ?: false
            isCacheLoaded = true
            inMemoryUsageExceeded = usageExceeded
        }
    }


    override var isBugReportingUsageExceeded: Boolean
        get() {
            // The first read fills the cache from preferences, and later reads return the memory
            // copy without touching preferences.
            return if (isCacheLoaded) {
                inMemoryUsageExceeded
            } else {
                restoreUsageExceededFromCache()
                inMemoryUsageExceeded
            }
        }
        set(value) {
            inMemoryUsageExceeded = value
            // Marking the cache loaded stops a later read from replacing this value with the
            // stored one, which apply writes asynchronously.
            isCacheLoaded = true
            getEditor()
                ?.putBoolean(KEY_BUG_REPORTING_USAGE_EXCEEDED, value)
                ?.apply()
        }

    override fun isBugReportingRateLimited(): Boolean {
        val lastRequestStartedAt = getLastRequestStartedAt()
        val limitedUntil = getBugReportingLimitedUntil()
        val now = System.currentTimeMillis()

        // Limited only strictly between the stored start and end, and only if both are non-zero:
        // start 10000 and end 70000 give true at now 30000 and false at 70000.
        return lastRequestStartedAt != 0L && limitedUntil != 0L && now > lastRequestStartedAt && now < limitedUntil
    }

    override val isReproScreenshotsEnabled: Boolean
        get() = isReproScreenShotsEnabledSDK && isReproScreenshotsAvailable && isReproFeaturesAvailable() && isBugReportingEnabled()

    override val isReproStepsEnabled: Boolean
        get() = isReproStepsEnabledSDK && isReproFeaturesAvailable() && isBugReportingEnabled()


    override var isUserConsentAvailable: Boolean
        get() {
            // Consent counts as available unless false has been stored.
            return sharedPreferences?.getBoolean(KEY_USER_CONSENT, true)
                ?: true
        }
        set(value) {
            getEditor()?.putBoolean(KEY_USER_CONSENT, value)?.apply()
        }

    override fun restoreFromCache() {
        restoreUsageExceededFromCache()
    }

    override fun setBugReportingLimitedUntil(seconds: Int) {
        // Converts seconds to milliseconds and adds the stored start: 60 seconds after a start of
        // 10000 stores 70000, and with no start stored it stores 60000 alone.
        getEditor()
            ?.putLong(KEY_BUG_REPORTING_RATE_LIMITED_UNTIL, seconds * 1000L + getLastRequestStartedAt())
            ?.apply()
    }

    override fun setLastBugRequestStartedAt(timeInMillis: Long) {
        getEditor()?.putLong(KEY_LAST_BUG_REPORTING_REQUEST_STARTED_AT, timeInMillis)?.apply()
    }
}
