package com.instabug.apm.cache.model

/**
 * The counts an APM session keeps per feature: how many were captured in all (total) and how many
 * were dropped for the per-request limit; what the store limit dropped is derived from both and the
 * number actually sent.
 */
class SessionMetaData(val sessionId: String) {
    var executionTracesTotalCount: Int = 0
    var executionTracesDroppedCount: Int = 0
    var appLaunchesTotalCount: Int = 0
    var appLaunchesDroppedCount: Int = 0
    var networkLogsTotalCount: Int = 0
    var networkLogsDroppedCount: Int = 0
    var uiTracesTotalCount: Int = 0
    var uiTracesDroppedCount: Int = 0
    var experimentsTotalCount: Int = 0
    var appFlowTotalCount: Int = 0
    var appFlowDroppedCountRequestLimit: Int = 0
    var composeSpansTotalCount: Int = 0
    var composeSpansDroppedCountRequestLimit: Int = 0
    var fragmentSpansTotalCount: Int = 0
    var fragmentSpansDroppedCount: Int = 0
    var webViewTracesTotalCount: Int = 0
    var webViewTracesDroppedCountRequestLimit: Int = 0

    private fun droppedByStoreLimit(total: Int, droppedByRequestLimit: Int, sentCount: Int) =
        (total - droppedByRequestLimit - sentCount).coerceAtLeast(0)

    fun getDroppedExperimentsCount(sentCount: Int) = (experimentsTotalCount - sentCount).coerceAtLeast(0)

    fun getUiTracesDroppedCountStoreLimit(sentCount: Int) = droppedByStoreLimit(uiTracesTotalCount, uiTracesDroppedCount, sentCount)

    fun getWebViewTracesDroppedCountStoreLimit(sentCount: Int) =
        droppedByStoreLimit(webViewTracesTotalCount, webViewTracesDroppedCountRequestLimit, sentCount)

    fun getComposeSpansDroppedCountStoreLimit(sentCount: Int) =
        droppedByStoreLimit(composeSpansTotalCount, composeSpansDroppedCountRequestLimit, sentCount)

    fun getFragmentSpansDroppedCountStoreLimit(sentCount: Int) =
        droppedByStoreLimit(fragmentSpansTotalCount, fragmentSpansDroppedCount, sentCount)
}
