/*
 * Holds the SDK configuration handlers, computed lazily once; if the compose spans handler is null
 * at that first call, the array stays empty from then on.
 */
package com.instabug.apm.di

import com.instabug.apm.compose.compose_spans.ComposeSpansServiceLocator
import com.instabug.apm.configuration.ConfigurationHandler

internal class SDKConfigurationHandlersProvider : Provider<Array<ConfigurationHandler>?> {

    override fun invoke(): Array<ConfigurationHandler> = handlers

    private val handlers: Array<ConfigurationHandler> by lazy {
        listOfNotNull(
            ComposeSpansServiceLocator.getComposeSpansConfigurationHandler(),
        ).toTypedArray()
    }
}
