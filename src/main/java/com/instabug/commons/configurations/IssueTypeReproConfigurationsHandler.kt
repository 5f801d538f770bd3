package com.instabug.commons.configurations

import com.instabug.commons.di.CommonsLocator
import com.instabug.library.visualusersteps.ReproConfigurationsProvider
import com.instabug.library.visualusersteps.ReproRuntimeConfigurationsHandler

/**
 * Applies the app's repro mode for one issue type (0 off, 1 steps, 3 steps with screenshots) to
 * its provider and tells the repro proxy.
 */
open class IssueTypeReproConfigurationsHandler(
    private val issueType: Int,
    private val providerGetter: () -> ReproConfigurationsProvider
) : ReproRuntimeConfigurationsHandler {
    override fun handle(modesMap: Map<Int, Int>) {
        val mode = modesMap[issueType] ?: return
        val provider = providerGetter()
        provider.isReproStepsEnabledSDK = mode > 0
        provider.isReproScreenShotsEnabledSDK = mode > 1
        CommonsLocator.reproProxy.evaluate(provider)
    }
}
