/*
 * Returns the app flow disable use case from AppFlowServiceLocator on each call; it may be null.
 */
package com.instabug.apm.appflow.di

import com.instabug.apm.appflow.usecases.UseCase
import com.instabug.apm.di.Provider

internal class DisableUseCaseProvider : Provider<UseCase<Unit, Unit>?> {

    override fun invoke(): UseCase<Unit, Unit>? = AppFlowServiceLocator.disableUseCase
}
