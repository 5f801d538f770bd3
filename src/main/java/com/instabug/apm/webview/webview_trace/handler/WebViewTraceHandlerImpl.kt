/*
 * Persists finished WebView trace models against the session that owns their UI trace, and keeps
 * per-session counts of stored and dropped traces in session metadata. save does nothing while the
 * feature is disabled or when no session is found. After a successful insert it trims first per
 * session, then across the whole store. clearAll wipes the stored traces and resets their counters
 * together.
 */
package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurationProvider
import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel

internal class WebViewTraceHandlerImpl(
    private val webViewsCacheHandler: APMWebViewTraceCacheHandler,
    private val metaDataCacheHandler: SessionMetaDataCacheHandler,
    private val configurations: WebViewTraceConfigurationProvider,
    private val logger: Logger,
) : WebViewTraceHandler {

    override fun clearAll() {
        webViewsCacheHandler.clearAll()
        metaDataCacheHandler.resetWebViewTracesCounts()
    }

    override fun save(model: WebViewCacheModel, uiTraceId: Long) {
        if (!configurations.enabled) return

        val sessionId = webViewsCacheHandler.getSessionIdForUiTrace(uiTraceId)
        if (sessionId == null) {
            logger.e("No sessions found, skipping saving WebView trace")
            return
        }

        val traceId = webViewsCacheHandler.insert(model, uiTraceId)
        // An id of -1 means the insert failed. In that case nothing is counted and no trimming
        // runs.
        when (traceId) {
            -1L -> return
            else -> metaDataCacheHandler.addToWebViewTracesTotalCount(sessionId, 1)
        }

        // Only this per-session trim feeds the dropped counter. The global trimAll to storeLimit
        // runs after every successful insert, but anything it removes is not counted.
        val droppedCount = webViewsCacheHandler.trim(sessionId, configurations.requestLimit)
        webViewsCacheHandler.trimAll(configurations.storeLimit)
        if (droppedCount <= 0) return
        metaDataCacheHandler.addToWebViewTracesDroppedCount(sessionId, droppedCount)
        logger.d("Web Views spans dropped count: $droppedCount")
    }

    companion object
}
