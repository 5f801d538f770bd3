/*
 * Describes the compose span settings store: the backend flags and limits written by the
 * configuration handler, plus the derived enabled checks that the span handler reads.
 */
package com.instabug.apm.compose.compose_spans.configuration

internal interface ComposeSpansConfigurationProvider {
    val enabled: Boolean
    val screenLoadingSegmentationEnabled: Boolean
    var requestLimit: Int
    var storeLimit: Int
    var featureEnabled: Boolean
    var sdkEnabled: Boolean
    fun reset()
    var composeCustomLayoutBEEnabled: Boolean
    fun setUiHangsBeEnabled(isEnabled: Boolean)
    var screenLoadingSegmentationBeEnabled: Boolean
}
