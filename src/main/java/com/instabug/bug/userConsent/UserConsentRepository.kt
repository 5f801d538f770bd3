/*
 * Storage contract for user consents keyed by consent key. getConsents returns a LinkedHashMap, so
 * iteration follows insertion order. removeConsent does nothing when the key is absent.
 */
package com.instabug.bug.userConsent

internal interface UserConsentRepository {

    /**
     * Adds a given consent to the repository.
     *
     * @param userConsent The [UserConsent] item to be added.
     */
    fun addUserConsent(userConsent: UserConsent)

    /**
     * Retrieves the LinkedHashMap of the consentsMap containing the [UserConsent] items.
     *
     * @return A LinkedHashMap versions of the consentsMap.
     */
    fun getConsents(): LinkedHashMap<String, UserConsent>

    /**
     * Removes the consent with the provided key from the repository (if it exists).
     *
     * @param key The key of the [UserConsent] item to be removed.
     */
    fun removeConsent(key: String)
}
