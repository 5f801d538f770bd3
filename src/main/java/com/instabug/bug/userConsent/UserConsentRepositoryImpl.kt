/*
 * Holds consents in a single map keyed by consent key. getConsents returns that map itself rather
 * than a copy, so callers can see and change the stored entries.
 */
package com.instabug.bug.userConsent

import com.instabug.bug.configurations.BugReportingConfigurationsProvider
import com.instabug.library.util.collections.LimitedLinkedHashmap

internal class UserConsentRepositoryImpl(
    private val configurationsProvider: BugReportingConfigurationsProvider
) : UserConsentRepository {

    /**
     * The map is created on first use, so consentsLimit is read at that moment rather than at
     * construction.
     */
    private val consentsMap: LinkedHashMap<String, UserConsent> by lazy {
        LimitedLinkedHashmap<String, UserConsent>(configurationsProvider.consentsLimit)
    }

    override fun addUserConsent(userConsent: UserConsent) {
        // A consent with a null key is skipped, and an existing key has its entry replaced.
        userConsent.key?.let { key -> consentsMap[key] = userConsent }
    }

    override fun getConsents(): LinkedHashMap<String, UserConsent> = consentsMap

    override fun removeConsent(key: String) {
        consentsMap.remove(key)
    }
}
