/*
 * Builds the repository for native screen loading. Each create() call makes a fresh metric handler
 * factory and takes the cache handler and the stages validator from the two service locators, then
 * wires all three into NativeScreenLoadingRepoImpl.
 */
package com.instabug.apm.screenloading.repo

import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.screenloading.UiLoadingMetricHandlerFactory
import com.instabug.apm.screenloading.di.ScreenLoadingServiceLocator
import com.instabug.library.factory.Factory

internal class NativeScreenLoadingRepoFactory : Factory<NativeScreenLoadingRepo> {

    override fun create(): NativeScreenLoadingRepo {
        val uiLoadingMetricHandlerFactory = UiLoadingMetricHandlerFactory()
        val screenLoadingCacheHandler = ServiceLocator.getUiLoadingMetricCacheHandler()
        val validator = ScreenLoadingServiceLocator.getNativeScreenLoadingStagesValidator()
        return NativeScreenLoadingRepoImpl(
            uiLoadingMetricHandlerFactory,
            screenLoadingCacheHandler,
            validator
        )
    }
}
