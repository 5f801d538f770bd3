/*
 * Builds a NativeScreenLoadingHandlerImpl for a given NativeScreenLoadingRepo, so the same
 * executor, main-thread handler provider, configuration provider and logger are shared by every
 * handler this factory makes.
 */
package com.instabug.apm.screenloading.handler

import android.os.Handler
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.di.Provider
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.screenloading.repo.NativeScreenLoadingRepo
import com.instabug.library.factory.ParameterizedFactory
import java.util.concurrent.Executor

internal class NativeScreenLoadingHandlerFactory(
    private val executor: Executor,
    private val mainThreadHandlerProvider: Provider<Handler>,
    private val configurationProvider: APMConfigurationProvider,
    private val logger: Logger,
) : ParameterizedFactory<NativeScreenLoadingHandlerImpl, NativeScreenLoadingRepo> {

    /**
     * Each call builds a new handler rather than reusing an earlier one.
     */
    override fun create(type: NativeScreenLoadingRepo): NativeScreenLoadingHandlerImpl {
        return NativeScreenLoadingHandlerImpl(
            executor,
            mainThreadHandlerProvider,
            configurationProvider,
            type,
            logger
        )
    }
}
