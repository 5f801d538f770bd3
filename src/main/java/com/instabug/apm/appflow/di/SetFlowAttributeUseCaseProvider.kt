/*
 * Fetches the add attribute use case from AppFlowServiceLocator on each call; it consumes an
 * AppFlowAttribute wrapped in TimeCaptureBoundModel and may be null.
 */
package com.instabug.apm.appflow.di

import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.appflow.usecases.UseCase
import com.instabug.apm.di.Provider
import com.instabug.apm.model.TimeCaptureBoundModel

internal class SetFlowAttributeUseCaseProvider : Provider<UseCase<TimeCaptureBoundModel<AppFlowAttribute>, Unit>?> {

    override fun invoke(): UseCase<TimeCaptureBoundModel<AppFlowAttribute>, Unit>? = AppFlowServiceLocator.getAddAttributeUseCase()
}
