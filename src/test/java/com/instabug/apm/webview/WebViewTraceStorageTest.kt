/*
 * Checks WebViewTraceHandlerImpl against a real Robolectric database. It writes WebView traces
 * under a UI trace row tied to a stored APM session, keeps at most requestLimit traces for that UI
 * trace, and counts totals and drops in the session metadata. The UI trace row is inserted by
 * hand, so its row id is the uiTraceId that the traces are saved under.
 */
package com.instabug.apm.webview

import com.instabug.test.SdkTestSupport
import android.content.ContentValues
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandlerImpl
import com.instabug.apm.configuration.APMConfigurationProviderImpl
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurationProvider
import com.instabug.apm.webview.webview_trace.handler.APMWebViewTraceCacheHandlerImpl
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceHandlerImpl
import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebViewTraceStorageTest {

    private val logger = Logger(APMConfigurationProviderImpl({ it }, null))
    private val configurations = object : WebViewTraceConfigurationProvider {
        override val enabled = true
        override var featureEnabled = true
        // Only two traces per UI trace are allowed, so the third save must drop one.
        override var requestLimit = 2
        override var storeLimit = 1000
        override var maxCallbackThresholdMs = 2000
        override var partialViewEnabled = false
        override var partialViewPercentage = 0.75f
        override fun setSdkEnabled(sdkEnabled: Boolean) {}
        override fun reset() {}
    }

    @Test
    fun tracesAreStoredUnderTheirUiTraceSessionAndTrimmedToTheRequestLimit() {
        // Must run before any getInstance call below.
        DatabaseManager.init(RuntimeEnvironment.getApplication())
        val sessionId = SdkTestSupport.storeApmSession(logger).id
        // insert returns the new row's id, which serves as the UI trace id for every save.
        val uiTraceId = DatabaseManager.getInstance().openDatabase()
            .insert("apm_ui_traces", null, ContentValues().apply { put("session_id", sessionId) })
        val cache = APMWebViewTraceCacheHandlerImpl(DatabaseManager.getInstance(), logger)
        val metaData = SessionMetaDataCacheHandlerImpl()
        val handler = WebViewTraceHandlerImpl(cache, metaData, configurations, logger)

        (1..3).forEach { i -> handler.save(WebViewCacheModel("https://web.test/$i", i * 10L, 5, true, null), uiTraceId) }
        // This UI trace id has no row, and the test expects it to add nothing: the total count
        // stays at the three saves above.
        handler.save(WebViewCacheModel("https://web.test/orphan", 0, 5, true, null), uiTraceId + 100)

        // With a limit of 2 and saves 1, 2 and 3 in that order, trace 1 is the one dropped.
        // Sorting keeps the check free of the order that retrieve returns rows in.
        assertEquals(listOf("https://web.test/2", "https://web.test/3"), cache.retrieve(uiTraceId)!!.map { it.url }.sorted())
        val counts = metaData.getSessionMetaData(sessionId)!!
        assertEquals(3, counts.webViewTracesTotalCount)
        // Of the three counted traces, exactly one is recorded as dropped for the request limit.
        assertEquals(1, counts.webViewTracesDroppedCountRequestLimit)
    }
}
