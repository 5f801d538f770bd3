/*
 * A flow name is valid only when it is non-null and non-blank after trimming. Every failure logs
 * the same null-or-empty message.
 */
package com.instabug.apm.appflow.validate

import com.instabug.apm.appflow.log.logFlowNameIsNullOrEmpty
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.sanitization.Validator

internal class AppFlowNameValidator(
        private val logger: Logger
) : Validator<String?> {

    private fun logIfInvalid(valid: Boolean) {
        if (!valid) logger.logFlowNameIsNullOrEmpty()
    }

    override fun isValid(item: String?) = (item
            ?.trim()
            ?.isNotEmpty() == true)
            .also { logIfInvalid(it) }
}
