/*
 * Supplies the Compose spans configuration provider, possibly null, by asking
 * ComposeSpansServiceLocator on each invoke.
 */
package com.instabug.apm.compose.compose_spans

import com.instabug.apm.compose.compose_spans.configuration.ComposeSpansConfigurationProvider
import com.instabug.apm.di.Provider

internal class ComposeSpansProviderDependencyProvider : Provider<ComposeSpansConfigurationProvider?> {
    override fun invoke(): ComposeSpansConfigurationProvider? = ComposeSpansServiceLocator.getConfigurationProvider()
}
