/*
 * Forwards the compose custom-layout flag by reading composeCustomLayoutBEEnabled from the compose
 * spans configuration provider on every access, so changes show up right away.
 */
package com.instabug.apm.compose.external_compose

import com.instabug.apm.compose.compose_spans.configuration.ComposeSpansConfigurationProvider

internal class ExternalComposeConfigurationProviderImpl(
    private val composeSpansConfigurationProvider: ComposeSpansConfigurationProvider
) : ExternalComposeConfigurationProvider {
    override val composeCustomLayoutEnabled: Boolean
        get() = composeSpansConfigurationProvider.composeCustomLayoutBEEnabled
}
