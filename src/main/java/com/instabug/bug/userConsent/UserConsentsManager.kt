/*
 * Contract for registering user consents from raw fields and reading the stored ones back.
 */
package com.instabug.bug.userConsent

internal interface UserConsentsManager {
    fun addUserConsent(
        key: String?,
        description: String?,
        isMandatory: Boolean,
        isDefaultChecked: Boolean,
        type: String?
    )

    fun getConsents(): List<UserConsent>?
}
