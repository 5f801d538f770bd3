/*
 * Holds a constant false flag for showing auto composables as screens.
 */
package com.instabug.apm.compose.external_compose

internal object ExternalComposeStaticConfigs {
    @JvmStatic
    val showAutoComposableAsScreen: Boolean = false
}
