/*
 * Tests how the network_config section of fetched features drives network interception: W3C
 * trace-id headers, body logging, and auto-masking of header and query keys. Values flow from
 * NetworkConfigParser into a preferences-backed configuration provider, which other providers and
 * the sanitizers read. One test goes through a stubbed backend. Others call the parser or the
 * provider directly, and the last uses NetworkLogSanitizer alone to pin down its masking rules.
 */
package com.instabug.library.networkinterception

import com.instabug.library.internal.crossplatform.CoreCPConfigurationsProvider
import com.instabug.library.internal.sharedpreferences.corePrefFactory
import com.instabug.library.model.NetworkLog
import com.instabug.library.networkinterception.config.AutoMaskingKeys
import com.instabug.library.networkinterception.config.NetworkConfigParser
import com.instabug.library.networkinterception.config.PreferencesConfigurationProvider
import com.instabug.test.SdkTestSupport
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkInterceptionConfigTest {

    /**
     * A getter, so each read takes whichever provider the service locator holds at that moment.
     */
    private val provider get() = NetworkInterceptionServiceLocator.configurationProvider

    @After
    fun tearDown() {
        // The listener is global state on CoreCPConfigurationsProvider; clearing it keeps one
        // test's counter from being called in later tests.
        CoreCPConfigurationsProvider.featuresUpdatedListener = null
        SdkTestSupport.stop()
    }

    @Test
    fun networkConfigFromTheFetchedFeaturesSetsInterceptionAndMasking() {
        // Percentages of 100 enable the trace-id and masking features for every device, and
        // log_body false turns body capture off.
        val features = """{"network_config":{"w3c_external_trace_id_enabled":100,"w3c_generated_header":true,
            "log_body":false,"sdk_automasking":{"enabled":100,"header_additions":["X-Secret"],"query_additions":["pin"]}}}"""
        SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/features","body":$features}]}""")

        // The query keys are the parser's last write.
        assertTrue(SdkTestSupport.awaitCondition { provider.autoMaskingBEQueryKeys == setOf("pin") })
        assertTrue(provider.isAttachingGeneratedW3CExternalTraceIdEnabled)
        // The answer enabled only the generated header, so the captured one stays off.
        assertFalse(provider.isAttachingCapturedW3CExternalTraceIdEnabled)
        assertFalse(provider.shouldCaptureNetworkBodyLogs)
        assertTrue(provider.isAutoMaskingEnabled)
        assertEquals(setOf("X-Secret"), provider.autoMaskingBEHeaderKeys)

        val log = NetworkLog().apply {
            url = "https://api.example.com/items?PIN=1234&page=2&token=abc"
            requestHeaders = """{"x-secret":"s","Accept":"json"}"""
        }
        NetworkInterceptionServiceLocator.getAutoMaskingSanitizer().sanitize(log)
        // Query matching ignores case, so "pin" masks PIN. token is masked though it was not
        // fetched, so it comes from the default query keys. page keeps its value.
        assertEquals("https://api.example.com/items?PIN=*****&page=2&token=*****", log.url)
        val headers = JSONObject(log.requestHeaders!!)
        // Header matching ignores case too: "X-Secret" masks "x-secret", and Accept is untouched.
        assertEquals("*****", headers.getString("x-secret"))
        assertEquals("json", headers.getString("Accept"))
    }

    @Test
    fun aConfigWithoutNetworkSectionResetsAndOneWithoutMaskingResetsOnlyMasking() {
        SdkTestSupport.startSdk()
        var notified = 0
        CoreCPConfigurationsProvider.featuresUpdatedListener = Runnable { notified++ }
        // The handler returned here is the parser that consumes the features response.
        val parser = NetworkInterceptionServiceLocator.configurationHandler()
        parser.onFeaturesResponse(JSONObject("""{"network_config":{"w3c_external_trace_id_enabled":100,"w3c_caught_header":true,
            "sdk_automasking":{"enabled":100,"query_additions":["pin"]}}}"""))
        // A second provider reads the same stored values, the percentage included.
        val stored = PreferencesConfigurationProvider(corePrefFactory())
        assertTrue(stored.isAttachingCapturedW3CExternalTraceIdEnabled)
        assertTrue(stored.isAutoMaskingAvailable)

        // A network_config without sdk_automasking turns masking off and resets the query keys to
        // the defaults, while the trace-id settings stay as sent.
        parser.onFeaturesResponse(JSONObject("""{"network_config":{"w3c_external_trace_id_enabled":100,"w3c_caught_header":true}}"""))
        assertTrue(provider.isAttachingCapturedW3CExternalTraceIdEnabled)
        assertFalse(provider.isAutoMaskingAvailable)
        assertEquals(AutoMaskingKeys.defaultQueryKeys(), provider.autoMaskingBEQueryKeys)

        // A response with no network_config at all resets every setting to its default: trace ids
        // off and body capture on.
        NetworkConfigParser(provider, CoreCPConfigurationsProvider).onFeaturesResponse(JSONObject("{}"))
        assertFalse(provider.isW3CNetworkExternalTraceIdEnabled)
        assertFalse(provider.isAttachingCapturedW3CExternalTraceIdEnabled)
        assertTrue(provider.shouldCaptureNetworkBodyLogs)
        // Each of the three onFeaturesResponse calls notifies the listener once, including the
        // call on the new parser given CoreCPConfigurationsProvider.
        assertEquals(3, notified)
    }

    @Test
    fun aZeroPercentageTurnsTheFeatureOff() {
        SdkTestSupport.startSdk()
        // The setter stores the percentage and resolves the device against it: 100 turns the
        // feature on here, and 0 turns it off.
        provider.setW3CNetworkExternalTraceIdFeatureAvailabilityPercentage(100.0)
        assertTrue(provider.isW3CNetworkExternalTraceIdEnabled)
        provider.setW3CNetworkExternalTraceIdFeatureAvailabilityPercentage(0.0)
        assertFalse(provider.isW3CNetworkExternalTraceIdEnabled)
    }

    @Test
    fun sanitizingMasksKeysOfAnyCaseInHeadersAndQueryOnly() {
        // Built directly with one header key and one query key, with no fetched configuration
        // involved.
        val sanitizer = com.instabug.library.networkinterception.sanitization.NetworkLogSanitizer(
            setOf("authorization"), setOf("token")
        )
        val log = NetworkLog().apply {
            url = "https://h.example/p?Token=1&flag&q=a%20b"
            requestHeaders = """{"Authorization":"Bearer x","Token":"t"}"""
            responseHeaders = """{"AUTHORIZATION":"y"}"""
        }
        sanitizer.sanitize(log)
        // Only the matching query value is masked; a key with no value (flag) and an encoded value
        // are left as written.
        assertEquals("https://h.example/p?Token=*****&flag&q=a%20b", log.url)
        // Query keys do not mask headers: the Token header keeps its value while Authorization is
        // masked.
        assertEquals("""{"Authorization":"*****","Token":"t"}""", log.requestHeaders)
        // Response headers are masked too, whatever the key's case.
        assertEquals("""{"AUTHORIZATION":"*****"}""", log.responseHeaders)

        val plain = NetworkLog().apply { url = "https://h.example/p" }
        sanitizer.sanitize(plain)
        // A URL without a query is left unchanged.
        assertEquals("https://h.example/p", plain.url)
    }
}
