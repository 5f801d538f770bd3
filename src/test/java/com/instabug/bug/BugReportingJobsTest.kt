/*
 * Starts the SDK against a test backend and checks the bug reporting jobs it runs: sending a
 * stored bug, fetching report categories, reading the feature config, trimming user consents and
 * the wrapper's dismiss callback. Each job is set off the way the SDK sets it off, by posting a
 * core event or calling the public or wrapper API. The test then waits on the backend's recorded
 * requests or on stored state, and tearDown stops the SDK after each test.
 */
package com.instabug.bug

import com.example.instabugwrapper.DismissType
import com.example.instabugwrapper.IOnDismissCallBack
import com.example.instabugwrapper.ReportType
import com.instabug.bug.cache.BugReportsDbHelper
import com.instabug.bug.di.ServiceLocator
import com.instabug.bug.model.Bug
import com.instabug.bug.settings.BugSettings
import com.instabug.bug.view.actionList.service.FetchReportCategoriesJob
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.plugin.PluginsManager
import com.instabug.library.model.Attachment
import com.instabug.test.SdkTestSupport
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import com.example.instabugwrapper.Instabug as WrapperInstabug

@RunWith(RobolectricTestRunner::class)
class BugReportingJobsTest {

    @After
    fun tearDown() = SdkTestSupport.stop()

    @Test
    fun theStartCreatesTheBugPluginAndAStoredBugIsSentThenDeleted() {
        // The report route answers with the server id srv-1, from which the state logs and
        // attachment paths below are built.
        val backend = SdkTestSupport.startSdk("""{"routes":[{"method":"POST","path":"/bugs","status":200,"body":{"id":"srv-1"}}]}""")
        // The start alone is expected to have registered the bug plugin.
        assertTrue(PluginsManager.getPlugins().any { it is BugPlugin })
        val context = SdkTestSupport.application()
        // A small real file, so the test can later see the attachment deleted from disk.
        val file = File(context.filesDir, "shot.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val bug = Bug().apply {
            message = "The button does nothing"
            type = "bug"
            attachments += Attachment("shot.png", file.path, Attachment.Type.MAIN_SCREENSHOT)
        }
        BugReportsDbHelper.insert(bug)
        // Going online is what makes the stored bug be sent.
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.NetworkActivated)

        // The expected order is the report first, then its state logs, then its attachment. Each
        // wait allows up to 5000 ms.
        val report = backend.awaitRequest("POST", "/bugs", 5000)
        assertEquals("The button does nothing", JSONObject(report.body).getString("title"))
        assertNotNull(backend.awaitRequest("POST", "/bugs/srv-1/state_logs", 5000))
        val attachment = backend.awaitRequest("POST", "/bugs/srv-1/attachments", 5000)
        assertEquals("MAIN_SCREENSHOT", JSONObject(attachment.body).getString("type"))
        // After a full send, both the database row and the attachment file are expected to be
        // gone.
        assertTrue(SdkTestSupport.awaitCondition { BugReportsDbHelper.retrieveNormalBugs(context).isEmpty() })
        assertTrue(SdkTestSupport.awaitCondition { !file.exists() })
    }

    @Test
    fun aSessionStartFetchesTheReportCategoriesForTheLocaleAndStoresThem() {
        val categories = """[{"label":"UI"},{"label":"Crash"}]"""
        // The trailing * lets the route match the request whatever its query string, which carries
        // the locale.
        val backend = SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/application_categories*","body":$categories}]}""")
        FetchReportCategoriesJob.getInstance().resetLastFetchTimeout() // an earlier test's fetch was just now
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.Session.SessionStarted)

        val request = backend.awaitRequest("GET", "/application_categories", 5000)
        // The request names the locale of the test's default English configuration.
        assertTrue(request.path.contains("locale=en"))
        assertTrue(SdkTestSupport.awaitCondition { BugSettings.getInstance().remoteReportCategories != null })
        assertEquals(2, JSONArray(BugSettings.getInstance().remoteReportCategories).length())
        // The locale the categories were fetched for is remembered, so a later fetch can tell
        // whether it changed.
        assertTrue(ServiceLocator.getConfigurationsProvider().lastFetchedLocale.startsWith("en"))
    }

    @Test
    fun theFetchedFeatureConfigSetsBugAndProactiveReportingConfigs() {
        val features = """{"bug_reporting":{"user_consent":false,"user_consents_limit":3},"proactive_reporting":{"enabled":true,"gap_between_modals_seconds":60}}"""
        SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/features","body":$features}]}""")
        val provider = ServiceLocator.getConfigurationsProvider()
        // the proactive section is read last
        assertTrue(SdkTestSupport.awaitCondition { ServiceLocator.getProactiveReportingConfigProvider().modalsGap == 60L })
        // Once the last section is read, the bug reporting values are already in place, so they
        // need no wait of their own.
        assertEquals(false, provider.isUserConsentAvailable)
        assertEquals(3, provider.consentsLimit)
    }

    @Test
    fun consentsAddedPastTheLimitKeepTheNewestAndOneConsentPerAction() {
        SdkTestSupport.startSdk()
        ServiceLocator.getConfigurationsProvider().isUserConsentAvailable = true
        // The limit is read from the provider, so the checks below hold whatever its default is.
        val limit = ServiceLocator.getConfigurationsProvider().consentsLimit
        BugReporting.addUserConsent("  c0 ", "d", false, true, null)
        (1..limit).forEach { BugReporting.addUserConsent("c$it", "d", false, true, null) }
        BugReporting.addUserConsent("logs1", "d", true, false, "drop_logs")
        BugReporting.addUserConsent("logs2", "d", true, false, "drop_logs")
        BugReporting.addUserConsent(" ", "blank key", false, false, null)

        // For example, with a limit of 3 these adds are expected to leave c2, c3 and logs2. The
        // adds are c0 to c3, then logs2 in place of logs1 for the same drop_logs action, and the
        // blank key is rejected; keeping the newest 3 drops c0 and c1.
        val keys = ServiceLocator.getUserConsentsManager().getConsents()!!.map { it.key }
        assertEquals(limit, keys.size)
        assertEquals("logs2", keys.last())
        assertTrue("c0" !in keys && "logs1" !in keys)
    }

    @Test
    fun theWrapperDismissCallbackGetsTheDismissAndReportTypeWhenTheFlowEnds() {
        // The wrapper has its own start with its own token, separate from startSdk.
        WrapperInstabug.start(SdkTestSupport.application(), "wrapper-token")
        var got: Pair<DismissType, ReportType>? = null
        WrapperInstabug.setOnDismissCallback(object : IOnDismissCallBack {
            override fun onDismiss(issueState: DismissType, reportType: ReportType) {
                got = issueState to reportType
            }
        })
        // The live bug's type and dismiss type are what the callback is expected to turn into
        // FEEDBACK and SUBMIT.
        LiveBugManager.getInstance().bug = Bug().apply { type = "feedback" }
        LiveBugManager.getInstance().dismissType = ReportingPluginWrapper.DISMISS_TYPE_SUBMIT
        // Handling the dismiss calls the callback synchronously and is also expected to clear the
        // live bug.
        BugsCoreEventsHandler.handleSDKDismissing()

        assertEquals(DismissType.SUBMIT to ReportType.FEEDBACK, got)
        assertEquals(null, LiveBugManager.getInstance().bug)
    }
}
