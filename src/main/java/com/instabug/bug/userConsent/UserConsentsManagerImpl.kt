/*
 * Builds a consent from raw fields, checks it with the validator against the keys already stored,
 * and saves it in the repository. Both public methods are synchronized on this instance, so a read
 * of the current keys, the per-type removal and the insert cannot interleave with the other
 * method. Both methods are gated on isUserConsentAvailable.
 */
package com.instabug.bug.userConsent

import com.instabug.bug.configurations.BugReportingConfigurationsProvider
import com.instabug.library.util.InstabugSDKLogger

internal class UserConsentsManagerImpl(
    private val repository: UserConsentRepository,
    private val userConsentValidator: UserConsentValidator,
    private val configurationsProvider: BugReportingConfigurationsProvider,
) : UserConsentsManager {

    @Synchronized
    override fun addUserConsent(
        key: String?,
        description: String?,
        isMandatory: Boolean,
        isDefaultChecked: Boolean,
        type: String?
    ) {
        if (!configurationsProvider.isUserConsentAvailable) {
            InstabugSDKLogger.e(
                "IBG-BR",
                "{BugReporting.addUserConsent} User consent wasn’t added as the feature seems to be disabled for your Instabug company account. Please contact support for more information."
            )
            return
        }

        val newConsent = UserConsent(
            key = key,
            description = description,
            isMandatory = isMandatory,
            isChecked = isDefaultChecked,
            actionType = type
        )
        // The validator sees the keys before any removal, so its count check uses the current set.
        val validatedConsent = userConsentValidator(newConsent, repository.getConsents().keys)

        validatedConsent?.let {
            // A null type skips removal, so several untyped consents can coexist.
            removeConsentByType(type)
            repository.addUserConsent(it)
        }
    }

    /**
     * Returns null when the feature is off, and copies each consent so callers changing isChecked
     * do not alter the stored entries.
     */
    @Synchronized
    override fun getConsents(): List<UserConsent>? =
        repository.getConsents()
            .takeIf { configurationsProvider.isUserConsentAvailable }
            ?.values
            ?.map { it.copy() }
            ?.toList()

    // Keeps only one consent per action type by removing the existing one before a new one is added.
    private fun removeConsentByType(actionType: String?) {
        val consentKey = getConsentKeyByType(actionType)
        consentKey?.let { repository.removeConsent(consentKey) }
    }

    /**
     * When several consents share the type, the first in insertion order is chosen.
     */
    private fun getConsentKeyByType(actionType: String?): String? =
        actionType?.let { type ->
            repository.getConsents()
                .filter { it.value.actionType == type }
                .takeIf { it.isNotEmpty() }
                ?.keys
                ?.first()
        }
}
