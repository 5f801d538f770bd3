/*
 * Does nothing unless the configuration provider reports enabled; otherwise it sets end reason 1
 * on the handler's active flows, passing true as the second argument.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.configuration.AppFlowConfigurationProvider
import com.instabug.apm.appflow.handler.AppFlowHandler

internal class AppFlowBackgroundUseCase(
    private val handler: AppFlowHandler,
    private val configurationProvider: AppFlowConfigurationProvider,
) : UseCase<Unit, Unit> {
    override fun invoke(param: Unit) {
        configurationProvider
            .takeIf { it.enabled }
            ?.let {
                handler.setActiveFlowsEndReason(1, true)
            }
    }
}
