/*
 * Starts an app flow from a name bound to its capture time. Nothing happens unless the
 * configuration validator passes. The name is then validated, sanitized and narrowed to non-null.
 * With a valid name, it refreshes background flows using the millisecond timestamp, ends any
 * running flow with that name, and starts a new flow. The new flow gets the microsecond timestamps
 * and the current background state.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.appflow.log.logForceAbandonedFlow
import com.instabug.apm.appflow.validate.isBoundModelValid
import com.instabug.apm.appflow.validate.sanitizeBoundModel
import com.instabug.apm.di.Provider
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.TimeCaptureBoundModel
import com.instabug.apm.model.takeIfModelNotNull
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.apm.sanitization.Validator
import com.instabug.library.core.eventbus.AppStateEvent

internal class StartAppFlowUseCase(
        private val handler: AppFlowHandler,
        private val logger: Logger,
        private val configurationsValidator: Validator<Unit>,
        private val flowNameValidator: Validator<String?>,
        private val flowNameSanitizer: Sanitizer<String?>,
        private val appStateProvider: Provider<AppStateEvent?>,
        private val refreshBackgroundFlowUseCase: UseCase<Long, Boolean?>
) : UseCase<TimeCaptureBoundModel<String?>, Unit> {

    /**
     * Ending with this name first means a flow already running under it does not stay open
     * alongside the new one.
     */
    private fun forceAbandonFlowAndLogIfActive(nameModel: TimeCaptureBoundModel<String>) {
        val flowName = nameModel.model
        // The log is written only when the handler returns true; a null or false result skips
        // logging.
        handler.endWithReason(
                flowName,
                // reason code for a force-abandoned flow
                2
        )?.takeIf { it }?.let { logger.logForceAbandonedFlow(flowName) }
    }

    /**
     * The parameter shadows the field of the same name. Only a BackgroundAppStateEvent counts as
     * background; a null or any other event counts as foreground.
     */
    private fun isBackground(appStateProvider: Provider<AppStateEvent?>): Boolean = when (appStateProvider()) {
        is AppStateEvent.BackgroundAppStateEvent -> true
        else -> false
    }

    /**
     * The wall-clock micro timestamp and the micro time both come from the same time capture, so
     * they describe one instant.
     */
    private fun startNewAppFlow(nameModel: TimeCaptureBoundModel<String>) = handler.start(
            nameModel.model,
            nameModel.timeCapture.timeStampMicro,
            nameModel.timeCapture.microTime,
            isBackground(appStateProvider)
    )

    private fun validateConfigurations() = configurationsValidator.isValid(Unit)

    override fun invoke(param: TimeCaptureBoundModel<String?>) {
        // If the configuration check fails, the whole call does nothing.
        if (validateConfigurations()) {
            // The validator sees the raw name, and sanitizing runs only after it passes. The model
            // is then narrowed to a non-null name, which the steps below need.
            param
                    // Validate
                    .takeIf { flowNameValidator.isBoundModelValid(it) }
                    // Sanitize
                    ?.let { flowNameSanitizer.sanitizeBoundModel(it) }
                    ?.takeIfModelNotNull()
                    ?.let {
                        // The refresh runs before the abandon and start steps, and its result is
                        // ignored.
                        refreshBackgroundFlowUseCase(it.timeCapture.timeStampMillis)
                        forceAbandonFlowAndLogIfActive(it)
                        startNewAppFlow(it)
                    }
        }
    }
}
