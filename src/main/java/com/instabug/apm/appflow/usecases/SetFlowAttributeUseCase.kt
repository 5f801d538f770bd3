package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.configuration.AppFlowConfigurationProvider
import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.appflow.log.logAttributeWasNotAddedNoMatchingActiveFlow
import com.instabug.apm.appflow.log.logAttributesExceededMaxAllowedCount
import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.TimeCaptureBoundModel
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.apm.sanitization.Validator

internal class SetFlowAttributeUseCase(
    private val handler: AppFlowHandler,
    private val logger: Logger,
    private val configurationsValidator: Validator<Unit>,
    private val attributeValidator: Validator<AppFlowAttribute>,
    private val attributeSanitizer: Sanitizer<AppFlowAttribute>,
    private val appFlowConfigurations: AppFlowConfigurationProvider,
    private val refreshBackgroundFlowUseCase: UseCase<Long, Boolean?>,
) : UseCase<TimeCaptureBoundModel<AppFlowAttribute>, Unit> {

    private fun addAttribute(originalFlowName: String?, flowName: String, key: String, value: String) {
        val addedAttribute = handler.addAttribute(flowName, key, value)

        // if the attribute wasn't added, log with the original (unsanitized) flow name
        if (addedAttribute == false) logNoMatchingActiveFlow(originalFlowName)
    }

    /**
     * Updates the value of the already-added [key] and [flowName] to [value], or adds it if it doesn't exist yet
     * @param flowName the already-valid flow name to be provided to the underlying [handler]
     * @param key the already-valid flow attribute key to be provided to the underlying [handler]
     * @param value the already-valid flow attribute value to be provided to the underlying [handler]
     * @param originalAttribute the initial flow name and key provided originally, as they may have carried unsupported characters removed by sanitization, so that we would provide this raw version for the purpose of logging
     *
     * @return the flow's attributes count if the attribute didn't exist and the count was found, `null` otherwise.
     */
    private fun addOrUpdateAttribute(
        flowName: String,
        key: String,
        value: String,
        originalAttribute: AppFlowAttribute,
    ) = handler
        .updateAttributeValue(
            name = flowName,
            key = key,
            newValue = value
        )
        // we need to check if the attribute exists already to just update the value
        // if it exists, we don't validate the attributes count
        ?.takeIf { !it }
        // if the attribute did not exist, only then we validate the attributes count
        // and add the new key-value-flow name tuple
        ?.let {
            validateCountAndAddAttribute(
                flowName = flowName,
                key = key,
                value = value,
                originalFlow = originalAttribute
            )
        }

    /**
     * Removes the attribute tuple [key] - [flowName] from the underlying storage using [handler]
     * @param flowName the already-valid flow name to be provided to the underlying [handler]
     * @param key the already-valid flow attribute key to be provided to the underlying [handler]
     *
     * @return the result of the handler's removeAttribute.
     */
    private fun removeAttribute(flowName: String, key: String) = handler.removeAttribute(flowName, key)

    private fun logAttributeMaxCountReached(attribute: AppFlowAttribute, attributesStoreLimit: Int) {
        logger.logAttributesExceededMaxAllowedCount(
            flowName = attribute.name,
            key = attribute.key,
            maxCount = attributesStoreLimit
        )
    }

    private fun logNoMatchingActiveFlow(flowName: String?) {
        flowName
            ?.also { logger.logAttributeWasNotAddedNoMatchingActiveFlow(it) }
    }

    /**
     * Fetch the timestamp of the foreground app 'switching' event the auto app flow feature to see if the flow qualifies as an orphaned one.
     * @param param the validated and sanitized input with the timestamp of when the attribute was added
     * @return `true` if [refreshBackgroundFlowUseCase] determined that the flow should be abandoned based on the time the attribute transaction ended in the foreground and the time it would've transitioned to the background. `false` otherwise.
     */
    private fun passedAbandonmentThreshold(
        param: TimeCaptureBoundModel<AppFlowAttribute>
    ) = (refreshBackgroundFlowUseCase(param.timeCapture.timeStampMillis) == true)
        .also {
            if (it) logNoMatchingActiveFlow(param.model.name)
        }

    private fun validateCountAndAddAttribute(flowName: String, key: String, value: String, originalFlow: AppFlowAttribute): Int? {
        return handler.getAttributeCount(flowName)
            ?.also { attributesCount ->
                val maxCount = appFlowConfigurations.attributesStoreLimit

                if (attributesCount < maxCount) {
                    addAttribute(originalFlow.name, flowName, key, value)
                } else {
                    logAttributeMaxCountReached(originalFlow, maxCount)
                }
            }
    }

    override fun invoke(param: TimeCaptureBoundModel<AppFlowAttribute>) {
        configurationsValidator
            .takeIf { it.isValid(Unit) }
            ?.let {
                param
            }
            // validate the originally provided flow attribute meets the input validation rules
            ?.takeIf {
                attributeValidator.isValid(param.model)
            }
            ?.let { attributeSanitizer.sanitize(param.model) }
            ?.let { Pair(param.model, it) }
            ?.takeUnless {
                passedAbandonmentThreshold(param)
            }
            ?.also { (_, sanitizedAttribute) -> handleAttribute(param.model, sanitizedAttribute) }
    }

    /**
     * Based on the state of the [AppFlowAttribute]'s value, whether it possesses a value or not,
     * it adds or removes it from the underlying storage using [handler]
     * @param originalAttribute the originally provided attribute data to be used in logging (see [addOrUpdateAttribute])
     * @param sanitizedAttribute the attribute data after having been passed to the [attributeSanitizer] and
     * ensured having the required structure data. Sanitized data shall be passed to the underlying [handler]
     */
    private fun handleAttribute(originalAttribute: AppFlowAttribute, sanitizedAttribute: AppFlowAttribute) {
        sanitizedAttribute
            .run {
                Triple(
                    name ?: return,
                    key ?: return,
                    value
                )
            }.also { (flowName, key, value) ->
                if (value != null) {
                    // if the value is not null, we add or update the attribute
                    addOrUpdateAttribute(
                        flowName = flowName,
                        key = key,
                        value = value,
                        originalAttribute = originalAttribute
                    )
                } else {
                    removeAttribute(
                        flowName = flowName,
                        key = key
                    )
                }
            }
    }
}
