/*
 * Takes no input and only calls the handler's dropDanglingFlows, with no configuration check.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.handler.AppFlowHandler

internal class AppFLowAppLaunchUseCase(
    private val handler: AppFlowHandler,
) : UseCase<Unit, Unit> {
    override fun invoke(param: Unit) {
        handler.dropDanglingFlows()
    }
}
