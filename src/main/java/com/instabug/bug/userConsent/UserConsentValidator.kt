/*
 * Contract that normalises a consent or returns null to reject it.
 */
package com.instabug.bug.userConsent

internal interface UserConsentValidator {
    operator fun invoke(consent: UserConsent, currentConsentKeys: Set<String>): UserConsent?
}
