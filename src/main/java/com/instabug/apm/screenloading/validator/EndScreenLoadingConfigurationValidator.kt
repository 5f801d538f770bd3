/*
 * Checks that six configuration flags are all on before an end screen loading stage is accepted:
 * APM availability and enablement, screen loading availability and enablement, automatic UI
 * traces, and the end screen loading feature. The checks run in a fixed order and stop at the
 * first failure, which is logged as an SDK error. So only one message appears per call, even if
 * several flags are off.
 */
package com.instabug.apm.screenloading.validator

import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.sanitization.Validator

/**
 * Validator class responsible for checking the configuration of the SDK before adding a end screen loading stage.
 * It ensures that the necessary conditions are met before allowing the event to be processed.
 */
internal class EndScreenLoadingConfigurationValidator(
    private val apmConfigurationProvider: APMConfigurationProvider,
    private val logger: Logger
) : Validator<Unit> {

    /**
     * The Unit item carries nothing, and only the configuration provider is read. For example,
     * when APM is available but not enabled, the second branch logs the APM message and the later
     * flags are never queried.
     */
    override fun isValid(item: Unit): Boolean = when {
        !apmConfigurationProvider.isAPMFeatureAvailable() -> setInvalidAndLog(APM_FEATURE_AVAILABLE)
        !apmConfigurationProvider.isAPMSdkEnabled() -> setInvalidAndLog(APM_ENABLED_FEATURE)
        !apmConfigurationProvider.isUiLoadingMetricsFeatureEnabled() -> setInvalidAndLog(
            UI_LOADING_METRICS_FEATURE_AVAILABLE
        )
        !apmConfigurationProvider.isUiLoadingMetricsSdkEnabled() -> setInvalidAndLog(
            UI_LOADING_METRICS_FEATURE_ENABLED
        )
        !apmConfigurationProvider.isUiTraceSdkEnabled() -> setInvalidAndLog(UI_TRACE_FEATURE_ENABLED)
        !apmConfigurationProvider.isEndScreenLoadingFeatureEnabled() -> setInvalidAndLog(END_SCREEN_LOADING_FEATURE_AVAILABLE)
        else -> true
    }

    /**
     * Always returns false, so each branch of isValid can use it as its result.
     */
    private fun setInvalidAndLog(errorMessage: String): Boolean {
        logger.logSDKError(errorMessage)
        return false
    }

    /**
     * Puts the API name in front of the text, giving messages that begin with "endScreenLoading
     * wasn't called".
     */
    private fun errorMessage(feature: String) =
        "endScreenLoading $feature"

    private val APM_FEATURE_AVAILABLE = errorMessage(
        "wasn’t called as the feature seems " +
                "to be disabled for your Instabug company account. Please contact support for more information."
    )
    private val APM_ENABLED_FEATURE = errorMessage(
        "wasn't called. Please make sure to enable APM " +
                "first by following the instructions at this link: https://docs.instabug.com/reference#enable-or-disable-apm"
    )

    private val UI_LOADING_METRICS_FEATURE_AVAILABLE = errorMessage(
        "wasn’t called as the feature seems to be disabled for your Instabug company account. Please contact support for more information."
    )

    private val UI_LOADING_METRICS_FEATURE_ENABLED = errorMessage(
        "wasn't called as Screen Loading seems " +
                "to be disabled. Please make sure to enable Screen Loading first by following the instructions at this link: https://docs.instabug.com/reference/enable-or-disable-screen-loading"
    )

    private val UI_TRACE_FEATURE_ENABLED = errorMessage(
        "wasn't called as Auto UI Traces seems " +
                "to be disabled. Please make sure to enable Auto UI Traces first by following the instructions at this link: https://docs.instabug.com/reference#enable-or-disable-auto-ui-traces"
    )

    /**
     * This is built as a literal that already starts with the API name, so it skips errorMessage.
     */
    private val END_SCREEN_LOADING_FEATURE_AVAILABLE =
        "endScreenLoading wasn’t called as the feature seems to be disabled " +
                "for your Instabug company account. Please contact support for more information."
}
