/*
 * Each create call returns whatever ServiceLocator.getUiLoadingMetricHandler gives, so whether
 * instances are shared depends on that locator.
 */
package com.instabug.apm.screenloading

import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.handler.uitrace.uiloading.UiLoadingMetricHandler
import com.instabug.library.factory.Factory

internal class UiLoadingMetricHandlerFactory : Factory<UiLoadingMetricHandler> {
    override fun create(): UiLoadingMetricHandler = ServiceLocator.getUiLoadingMetricHandler()
}
