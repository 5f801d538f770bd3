/*
 * Checks single bug reporting rules, either against a started SDK or on one class alone. The rules
 * cover resuming a bug whose report already reached the server, the rate limit answer, the consent
 * validator's limits, report type defaults, markdown link rewriting and video scaling. The sending
 * tests wait for the bug table to empty, then count the requests the backend got.
 */
package com.instabug.bug

import com.instabug.bug.cache.BugReportsDbHelper
import com.instabug.bug.di.ServiceLocator
import com.instabug.bug.internal.video.BugsVideoUtils
import com.instabug.bug.model.Bug
import com.instabug.bug.settings.ReportTypesManager
import com.instabug.bug.userConsent.UserConsent
import com.instabug.bug.userConsent.UserConsentValidatorImpl
import com.instabug.bug.utils.RegexUtils
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.test.SdkTestSupport
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BugReportingRulesTest {

    @After
    fun tearDown() = SdkTestSupport.stop()

    @Test
    fun aBugWhoseReportWasSentSendsOnlyItsLogsAndAttachments() {
        val backend = SdkTestSupport.startSdk()
        // A bug that already has a server token and is in the logs-ready state.
        BugReportsDbHelper.insert(Bug().apply {
            temporaryServerToken = "srv-9"
            bugState = Bug.BugState.LOGS_READY_TO_BE_UPLOADED
        })
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.NetworkActivated)
        assertTrue(SdkTestSupport.awaitCondition { BugReportsDbHelper.retrieveNormalBugs(SdkTestSupport.application()).isEmpty() })
        assertEquals(1, backend.received("POST", "/bugs/srv-9/state_logs").size)
        // Only a request to the exact /bugs path would be a new report, so that path alone is
        // checked.
        assertTrue(backend.received("POST", "/bugs").none { it.path == "/bugs" })
    }

    @Test
    fun aRateLimitedReportDeletesTheBugAndTheNextBugsUntilThePeriodEnds() {
        // Every report gets a 429 answer with a 60 second period.
        val backend = SdkTestSupport.startSdk("""{"routes":[{"method":"POST","path":"/bugs","status":429,"body":{"period":60}}]}""")
        val context = SdkTestSupport.application()
        // Clears any earlier request time, so this run starts with no rate limit in force.
        ServiceLocator.getConfigurationsProvider().setLastBugRequestStartedAt(0)
        BugReportsDbHelper.insert(Bug().apply { message = "first" })
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.NetworkActivated)
        assertTrue(SdkTestSupport.awaitCondition { BugReportsDbHelper.retrieveNormalBugs(context).isEmpty() })
        // The first bug is deleted after the 429, and the limit is now in force.
        assertTrue(ServiceLocator.getConfigurationsProvider().isBugReportingRateLimited())

        BugReportsDbHelper.insert(Bug().apply { message = "second" })
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.NetworkActivated)
        assertTrue(SdkTestSupport.awaitCondition { BugReportsDbHelper.retrieveNormalBugs(context).isEmpty() })
        // The second bug is also deleted, with no request of its own: one report request in all.
        assertEquals(1, backend.received("POST", "/bugs").size)
        ServiceLocator.getConfigurationsProvider().setLastBugRequestStartedAt(0) // the bug preferences outlive this test
    }

    @Test
    fun theValidatorTrimsKeysAndDescriptionsToTheirLimitsAndRejectsBlankKeys() {
        SdkTestSupport.startSdk()
        val validate = UserConsentValidatorImpl(ServiceLocator.getConfigurationsProvider())
        // The key is a space plus 39 k's, 40 characters; trimmed it is 39. The test expects it cut
        // to 24, and the 200-character description cut to 125.
        val consent = validate(UserConsent(" k".padEnd(40, 'k'), "d".repeat(200), false, false, null), emptySet())!!
        assertEquals(24, consent.key!!.length)
        assertEquals(125, consent.description!!.length)
        // A blank description becomes null while the consent stays valid, but a blank key rejects
        // the whole consent.
        assertNull(validate(UserConsent("key", "  ", false, false, null), emptySet())!!.description)
        assertNull(validate(UserConsent("   ", "d", false, false, null), emptySet()))
    }

    @Test
    fun anUnknownReportTypeHasTheDefaultStatus() {
        // The test expects a type name the manager does not list to still report its option as on.
        assertTrue(ReportTypesManager.getInstance().getReportTypeOptionStatus("Frustrating experience"))
    }

    @Test
    fun aMarkdownLinkEndsAtItsOwnParenthesis() {
        // The link is expected to end at the parenthesis right after its URL, so the later (and
        // more) stays plain text.
        assertEquals(
            "see <a>docs</a> (and more)",
            RegexUtils.reformatMarkdownText("see [docs](https://x.io/a) (and more)", "<a>$1</a>")
        )
    }

    @Test
    fun aSquareVideoIsScaledToFitInsteadOfLoopingForever() {
        // A 1000 by 1000 video in a 1280 by 720 bound: the height limits it, 720 / 1000 = 0.72,
        // which gives 720 by 720.
        assertArrayEquals(doubleArrayOf(720.0, 720.0), BugsVideoUtils.getDimensInBounded(1000.0, 1000.0, 1280.0, 720.0), 0.001)
    }
}
