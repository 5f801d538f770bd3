package com.instabug.bug.userConsent

/**
 * A data class representing the user consent to be submitted.
 *
 * @property key The identifier of the consent to be distinguished from other consents in the lookup.
 * @property description The detailed information about the consent.
 * @property isMandatory A boolean flag indicating whether the consent is mandatory or not.
 * @property isChecked A boolean flag indicating whether the consent is checked or not by default.
 * @property actionType The specific action type associated with the consent.
 */
internal data class UserConsent(
    val key: String?,
    val description: String?,
    val isMandatory: Boolean,
    var isChecked: Boolean,
    val actionType: String?
)
