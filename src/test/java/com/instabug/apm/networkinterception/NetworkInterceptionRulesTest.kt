/*
 * Unit tests for three interception rules. Keywords are removed from query strings on the SDK's
 * own hosts. The app's listener can rewrite a log or drop it. W3CFormatProvider builds a
 * traceparent from two supplied number sources.
 */
package com.instabug.apm.networkinterception

import com.instabug.apm.configuration.APMConfigurationProviderImpl
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.networkinterception.external_network_trace.W3CFormatProvider
import com.instabug.apm.networkinterception.map.ApmNetworkLogNetworkSnapshotMapper
import com.instabug.apm.networkinterception.sanitization.InstabugRequestSanitizer
import com.instabug.apm.networkinterception.sanitization.UserDefinedSanitizer
import com.instabug.library.logging.listeners.networklogs.NetworkLogListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkInterceptionRulesTest {

    private fun log(url: String) = APMNetworkLog().apply { this.url = url; responseCode = 200 }

    @Test
    fun keywordQueriesAreRemovedOnlyFromTheSdkOwnDomains() {
        // The first set holds the SDK's hosts and the second holds the query keywords to remove.
        val sanitizer = InstabugRequestSanitizer(setOf("api.sdk.test"), setOf("application_token", "uuid"))
        // Host and keyword matching ignore case: API.sdk.test matches the host, both
        // application_token and UUID are removed, and page=2 stays.
        assertEquals(
            "https://API.sdk.test/v1?page=2",
            sanitizer.sanitize(log("https://API.sdk.test/v1?application_token=t&page=2&UUID=u")).url
        )
        // The host is not in the set, so the keyword is kept.
        assertEquals(
            "https://app.test/v1?uuid=u",
            sanitizer.sanitize(log("https://app.test/v1?uuid=u")).url
        )
    }

    @Test
    fun theAppListenerRewritesTheUrlAndANullUrlDropsTheLog() {
        val logger = Logger(APMConfigurationProviderImpl({ it }, null))
        fun sanitizer(listener: NetworkLogListener) =
            UserDefinedSanitizer(listener, ApmNetworkLogNetworkSnapshotMapper(), logger)

        // The URL returned by the listener replaces the log's URL, and the log is marked as
        // modified.
        val rewritten = sanitizer { it.copy(url = it.url + "&masked") }.sanitize(log("https://app.test/?a=1"))!!
        assertEquals("https://app.test/?a=1&masked", rewritten.url)
        assertTrue(rewritten.isModified)
        // A null URL from the listener makes sanitize return null, which drops the log.
        assertNull(sanitizer { it.copy(url = null) }.sanitize(log("https://app.test/")))
    }

    @Test
    fun theGeneratedTraceParentFollowsTheW3CFormat() {
        // Per the assertion, the trace id is 65a1b2c3 followed by the second value padded to
        // 00000abc, written twice. The parent id is a fixed 4942472d followed by the same padded
        // value.
        val details = W3CFormatProvider({ 0x65a1b2c3L }, { 0xabcL })()
        assertEquals("00-65a1b2c300000abc65a1b2c300000abc-4942472d00000abc-01", details.traceFormat)
    }
}
