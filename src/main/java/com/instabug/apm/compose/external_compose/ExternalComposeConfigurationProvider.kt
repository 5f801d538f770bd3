package com.instabug.apm.compose.external_compose

/** Configuration read by an outside compose instrumentation module. */
interface ExternalComposeConfigurationProvider {
    val composeCustomLayoutEnabled: Boolean
}
