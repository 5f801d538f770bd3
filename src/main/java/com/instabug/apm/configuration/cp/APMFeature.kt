/*
 * Groups the feature-name strings accepted by APMCPConfigurationProvider; with SOURCE retention
 * the annotation is dropped after compilation, so it checks nothing at runtime.
 */
package com.instabug.apm.configuration.cp

import kotlin.annotation.AnnotationRetention

@Retention(AnnotationRetention.SOURCE)
annotation class APMFeature {
    companion object {
        const val SCREEN_LOADING: String = "screen_loading"
        const val NETWORK_INTERCEPTION_ENABLED: String = "network_interception_enabled"
        const val CP_NATIVE_INTERCEPTION_ENABLED: String = "cp_native_interception_enabled"
        const val APM_NETWORK_PLUGIN_INSTALLED: String = "network_plugin_installed"
    }
}
