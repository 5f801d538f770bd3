package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.appflow.log.logFlowNotEndedNoMatchingActiveFlow
import com.instabug.apm.appflow.validate.isBoundModelValid
import com.instabug.apm.appflow.validate.sanitizeBoundModel
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.TimeCaptureBoundModel
import com.instabug.apm.model.takeIfModelNotNull
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.apm.sanitization.Validator

internal class EndAppFlowUseCase(
    private val handler: AppFlowHandler,
    private val logger: Logger,
    private val configurationsValidator: Validator<Unit>,
    private val flowNameValidator: Validator<String>,
    private val flowNameSanitizer: Sanitizer<String?>,
    private val refreshBackgroundFlowUseCase: UseCase<Long, Boolean?>,
) : UseCase<TimeCaptureBoundModel<String>, Unit> {

    /**
     * Performs the flow end business logic, passing it to [handler].
     * @param nameModel the flow name and time model, already validated and sanitized
     * @return whether the flow was successfully ended
     */
    private fun endAppFlow(nameModel: TimeCaptureBoundModel<String>) =
        handler.end(
            name = nameModel.model,
            timeMicro = nameModel.timeCapture.microTime,
        )

    private fun logNoFlowFoundWithTheProvidedName(name: String?) {
        name?.also {
            logger.logFlowNotEndedNoMatchingActiveFlow(it)
        }
    }

    /**
     * Fetch the timestamp of the foreground app 'switching' event the auto app flow feature to see if the flow qualifies as an orphaned one.
     * @param timeBoundModel the validated and sanitized input with the timestamp of when the flow was ended.
     * @param originalName the name the user initially provided when ending the flow, which may differ from [timeBoundModel].model, as it might have been sanitized.
     * @return `true` if [refreshBackgroundFlowUseCase] determined that the flow should be abandoned based on the time the flow ended in the foreground and the time it would've transitioned to the background. This also performs flow abandonment if so.`false` otherwise.
     */
    private fun passedAbandonmentThreshold(
        timeBoundModel: TimeCaptureBoundModel<String>,
        originalName: String?,
    ) = (refreshBackgroundFlowUseCase(timeBoundModel.timeCapture.timeStampMillis) == true)
        .also {
            if (it) logNoFlowFoundWithTheProvidedName(originalName)
        }

    private fun validateConfigurations(): Boolean {
        return configurationsValidator.isValid(Unit)
    }

    override fun invoke(param: TimeCaptureBoundModel<String>) {
        validateConfigurations()
            .takeIf { it }
            ?.let {
                param.takeIf { flowNameValidator.isBoundModelValid(it) }
            }
            ?.let { flowNameSanitizer.sanitizeBoundModel(it) }
            ?.let { it.takeIfModelNotNull() }
            ?.takeUnless {
                passedAbandonmentThreshold(
                    timeBoundModel = it,
                    originalName = param.model,
                )
            }?.let {
                val didEndFlow = endAppFlow(it)
                if (didEndFlow == false) {
                    // log the message with original name (which may be invalid)
                    param.model?.also(::logNoFlowFoundWithTheProvidedName)
                }
            }
    }
}
