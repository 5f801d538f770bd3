/*
 * Accepts an attribute only when every check passes, in this order: the name passes the injected
 * validator, the trimmed key is non-empty and at most 30 characters, and any value is non-empty
 * and at most 60 characters once trimmed. The checks stop at the first failure, so at most one
 * attribute message is logged per call.
 */
package com.instabug.apm.appflow.validate

import com.instabug.apm.appflow.log.logAttributeKeyExceededMaxLength
import com.instabug.apm.appflow.log.logAttributeKeyIsNullOrEmpty
import com.instabug.apm.appflow.log.logAttributeValueExceededMaxLength
import com.instabug.apm.appflow.log.logAttributeValueIsEmpty
import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.sanitization.Validator

internal class AppFlowAttributeValidator(
        private val appFLowNameValidator: Validator<String?>,
        private val logger: Logger
) : Validator<AppFlowAttribute> {

    /**
     * A null, empty or whitespace-only key logs and returns false. For example, " id " trims to
     * "id", length 2, and passes.
     */
    private fun validateAttributeKey(item: AppFlowAttribute) = with(item) {
        key?.trim()?.takeIf { it.isNotEmpty() }?.run {
            validateKeyLengthAndLogIfInvalid(name, this)
        } ?: logger.logAttributeKeyIsNullOrEmpty(name).let { false }
    }

    /**
     * A null value is valid. A whitespace-only value trims to empty and is rejected before its
     * length is checked.
     */
    private fun validateAttributeValue(item: AppFlowAttribute) = with(item) {
        value?.trim()?.run {
            validateValueIsNotEmptyAndLogIfNot(
                    name,
                    key,
                    this
            ) && validateValueLengthAndLogIfInvalid(name, key, this)
        } ?: true
    }

    /**
     * A 31-character key fails and logs; 30 characters passes.
     */
    private fun validateKeyLengthAndLogIfInvalid(flowName: String?, key: String) = (key.length <= 30)
            .also { if (!it) logger.logAttributeKeyExceededMaxLength(flowName, key) }

    private fun validateValueIsNotEmptyAndLogIfNot(
            flowName: String?,
            key: String?,
            value: String
    ) = value.isNotEmpty()
            .also { if (!it) logger.logAttributeValueIsEmpty(flowName, key) }

    private fun validateValueLengthAndLogIfInvalid(
            flowName: String?,
            key: String?,
            value: String
    ) = (value.length <= 60)
            .also { if (!it) logger.logAttributeValueExceededMaxLength(flowName, key) }

    override fun isValid(item: AppFlowAttribute) = appFLowNameValidator.isValid(item.name) &&
            validateAttributeKey(item) &&
            validateAttributeValue(item)
}
