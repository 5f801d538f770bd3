/*
 * Normalises a consent before storage and returns null only when its key is null or blank. The
 * consent passes through a chain of extension steps, each returning itself or a modified copy:
 * whitespace trimming, key truncation, description cleanup and a count-limit check that only logs.
 * Limits are read from the configuration provider, and each adjustment or rejection is logged
 * under the IBG-BR tag.
 */
package com.instabug.bug.userConsent

import com.instabug.bug.configurations.BugReportingConfigurationsProvider
import com.instabug.library.util.InstabugSDKLogger

internal class UserConsentValidatorImpl(private val configs: BugReportingConfigurationsProvider) :
    UserConsentValidator {

    override fun invoke(consent: UserConsent, currentConsentKeys: Set<String>) : UserConsent? {
        // The blank-key check is the only rejection point, since every later step returns a
        // non-null consent.
        return consent
            .takeIf { !it.key.isNullOrBlank() }
            ?.removedEmptyPrefixAndSuffix()
            ?.trimKeyIfRequired()
            ?.validateDescription()
            ?.logWarningIfPassedConsentCountLimit(currentConsentKeys)
            .also {
                // Receives the chain's result, so the error is logged exactly when that check
                // failed.
                logInvalidKeyErrorIfRequired(it)
            }
    }

    private fun UserConsent.removedEmptyPrefixAndSuffix(): UserConsent {
        val trimmedKey = key?.trim()
        val trimmedDescription = description?.trim()

        // Keeps the same instance when nothing changed; a key " a " instead yields a copy with key
        // "a".
        return takeIf {
            this.key == trimmedKey &&
                    this.description == trimmedDescription
        } ?: copy(
            key = trimmedKey,
            description = trimmedDescription
        )
    }

    private fun UserConsent.trimKeyIfRequired(): UserConsent {
        val userConsentKey = this.key
        // A key longer than consentKeyLimitCharacterLimit is cut to that length: with a limit of
        // 50, a 60-character key keeps its first 50.
        userConsentKey.takeIf { it?.length ?: 0 > configs.consentKeyLimitCharacterLimit }
            ?.let {
                val warningMessage = String.format(
                    "{BugReporting.addUserConsent} User consent key exceeded the maximum character limit (%s) so it will be trimmed.",
                    configs.consentKeyLimitCharacterLimit
                )
                logWarning(warningMessage)

                return copy(key = it.substring(0, configs.consentKeyLimitCharacterLimit))
            }

        return this
    }

    private fun UserConsent.validateDescription(): UserConsent {
        val consentDescription = this.description
        // A null description passes unchanged, a blank one becomes null, and one over
        // consentDescriptionChaLimit is cut to that length.
        return when {
            consentDescription == null -> this
            consentDescription.isBlank() -> copy(description = null)
            consentDescription.length > configs.consentDescriptionChaLimit -> {
                val warningMessage = String.format(
                    "{BugReporting.addUserConsent} User consent description exceeded the maximum character limit (%s) so it will be trimmed.",
                    configs.consentDescriptionChaLimit
                )
                logWarning(warningMessage)

                copy(
                    description = consentDescription.substring(
                        0,
                        configs.consentDescriptionChaLimit
                    )
                )
            }

            else -> this
        }
    }

    private fun logInvalidKeyErrorIfRequired(userConsent: UserConsent?) {
        if (userConsent == null) {
            InstabugSDKLogger.e(
                "IBG-BR",
                "{BugReporting.addUserConsent} User consent wasn’t added. key can't be null or empty."
            )
        }
    }

    private fun UserConsent.logWarningIfPassedConsentCountLimit(currentConsentKeys: Set<String>): UserConsent {
        // Only warns and still returns the consent; an existing key passes because storing it
        // replaces an entry rather than adding one.
        if (!isBelowConsentCountLimit(currentConsentKeys, this))
            String.format(
                "{BugReporting.addUserConsent} User consent with key \"%s\" was dropped as max allowed user consents reached. Please note that you can add up to %s user consents.",
                currentConsentKeys.first(), configs.consentsLimit
            ).also(::logWarning)
        return this
    }

    private fun logWarning(message: String) {
        InstabugSDKLogger.w("IBG-BR", message)
    }

    private fun isBelowConsentCountLimit(
        currentConsentKeys: Set<String>,
        consent: UserConsent
    ) = currentConsentKeys.size < configs.consentsLimit || currentConsentKeys.contains(consent.key)
}
