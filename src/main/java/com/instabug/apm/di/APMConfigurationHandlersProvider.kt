/*
 * Collects the handlers for APM configurations; the getter rebuilds the array on each call and
 * drops any locator result that is null.
 */
package com.instabug.apm.di

import com.instabug.apm.appflow.di.AppFlowServiceLocator
import com.instabug.apm.configuration.ConfigurationHandler

internal class APMConfigurationHandlersProvider : Provider<Array<ConfigurationHandler>?> {

    override fun invoke() = handlers

    private val handlers: Array<ConfigurationHandler>
        get() = listOfNotNull(
            ServiceLocator.getWebViewTraceConfigurationHandler(),
            AppFlowServiceLocator.getConfigurationHandler()
        ).toTypedArray()
}
