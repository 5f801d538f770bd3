package com.instabug.apm.networkinterception.cp

import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.networkinterception.APMNetworkLogWrapper

/**
 * Populates network log's external trace ID attributes from the provided [W3CExternalTraceAttributes]
 *
 * **Note:** A syncable trace ID attribute is only populated if its sync setting is enabled; otherwise, it's populated with `null`.
 *
 * @see APMCPNetworkLog.W3CExternalTraceAttributes
 */
internal fun APMNetworkLogWrapper.populateExternalTraceAttributes(
    attributes: APMCPNetworkLog.W3CExternalTraceAttributes?,
    configsProvider: APMConfigurationProvider
) {
    attributes ?: return

    setW3CTraceIdCaptured(attributes.isCaptured)
    setGeneratedW3CPid(attributes.pid)
    setGeneratedW3CTimestampSeconds(attributes.timestampSeconds)
    setFullyGeneratedW3CTraceId(attributes.fullyGeneratedTrace)
    setSyncableGeneratedW3CTraceId(
        attributes.fullyGeneratedTrace?.takeIf { configsProvider.isAttachingGeneratedW3CExternalTraceIdEnabled() }
    )
    setSyncableCapturedW3CTraceId(
        attributes.fullyCapturedTrace?.takeIf { configsProvider.isAttachingCapturedW3CExternalTraceIdEnabled() }
    )
}
