/*
 * Fetches the start flow use case from AppFlowServiceLocator on each call; it consumes a String
 * wrapped in TimeCaptureBoundModel and may be null.
 */
package com.instabug.apm.appflow.di

import com.instabug.apm.appflow.usecases.UseCase
import com.instabug.apm.di.Provider
import com.instabug.apm.model.TimeCaptureBoundModel

internal class StartFlowUseCaseProvider : Provider<UseCase<TimeCaptureBoundModel<String>, Unit>?> {

    override fun invoke(): UseCase<TimeCaptureBoundModel<String>, Unit>? = AppFlowServiceLocator.getStartFlowUseCase()
}
