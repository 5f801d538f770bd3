/*
 * Verifies how the session replay config combines the fetched /features section with switches set
 * at runtime. Each test starts the SDK with a routes JSON and polls the config until a value from
 * the fetch shows up, then reads limits and flags. In the first test, a ReproState event and
 * setSrEnabledSDK then change the derived repro switches.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.test.SdkTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionReplayConfigTest {

    @After
    fun tearDown() = SdkTestSupport.stop()

    /**
     * A getter, so each read goes to the locator's current instance rather than one captured when
     * the test object was built.
     */
    private val config get() = CoreServiceLocator.sessionReplayConfig

    @Test
    fun theFetchedSectionSetsTheLimitsAndTheAppsModesTheSwitches() {
        SdkTestSupport.startSdk(
            """{"routes":[{"method":"GET","path":"/features","body":{"network_log_char_limit":2048,
            "session_replay":{"enabled":true,"max_logs":40,"network":false,"url":"https://replay/"}}}]}"""
        )
        // The link prefix is the signal that the fetched section is being handled.
        assertTrue(SdkTestSupport.awaitCondition { config.sessionLinkPrefix == "https://replay/" })
        SdkTestSupport.awaitCondition(200) { false } // the last values of the section are being stored
        assertTrue(config.isSrEnabled)
        assertEquals(40, config.maxLogs)
        // The top-level network_log_char_limit sets the NETWORK_LOG limit, while a type with no
        // fetched limit, such as USER_STEP, gets Int.MAX_VALUE.
        assertEquals(2048, config.getLogCharLimit("NETWORK_LOG"))
        assertEquals(Int.MAX_VALUE, config.getLogCharLimit("USER_STEP"))
        assertFalse(config.isNetworkLogsEnabled)
        assertEquals("https://replay/", config.sessionLinkPrefix)

        // After this repro state, repro steps read as enabled while repro screenshots do not.
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.ReproState(mapOf(4 to 1)))
        assertTrue(config.isReproStepsEnabled)
        assertFalse(config.isReproScreenshotsEnabled)
        // Turning replay off at SDK level also turns repro steps off, so that flag depends on this
        // switch as well as on the repro state.
        config.setSrEnabledSDK(false)
        assertFalse(config.isReproStepsEnabled)
        // Restores the switch before the test ends.
        config.setSrEnabledSDK(true)
    }

    @Test
    fun withoutTheSectionReplayStaysOffAndTheLinkIsNone() {
        SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/features","body":{"instabug_log_char_limit":100}}]}""")
        // Only the IBG_LOG limit is fetched; seeing it confirms the fetch was handled before
        // checking that replay stays off and the link prefix is null.
        assertTrue(SdkTestSupport.awaitCondition { config.getLogCharLimit("IBG_LOG") == 100 })
        assertFalse(config.isSrEnabled)
        assertNull(config.sessionLinkPrefix)
    }
}
