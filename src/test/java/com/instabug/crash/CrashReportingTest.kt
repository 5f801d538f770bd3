package com.instabug.crash

import android.app.Activity
import android.net.ConnectivityManager
import com.instabug.crash.cache.CrashReportsDbHelper
import com.instabug.crash.di.CrashesServiceLocator
import com.instabug.crash.models.Crash
import com.instabug.crash.models.CrashMetadata
import com.instabug.crash.settings.CrashSettings
import com.instabug.early_crash.di.EarlyCrashesServiceLocator
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.plugin.PluginsManager
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.sessionV3.providers.FeatureSessionDataControllerHost
import com.instabug.stubs.backend.BackendStandIn
import com.instabug.test.SdkTestSupport
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class CrashReportingTest {

    /**
     * A concurrent list, because the callback may still be adding to it while the test thread
     * reads it through awaitCondition.
     */
    private val sent = CopyOnWriteArrayList<CrashMetadata>()

    @Before
    fun setUp() = CrashReporting.setOnCrashSentCallback { sent += it }

    @After
    fun tearDown() {
        CrashReporting.setOnCrashSentCallback(null)
        // Zeroes the last request time and the limited-until time, so a limit set by the 429 test
        // cannot block sends in later tests.
        CrashSettings.getInstance().apply { lastRequestStartedAt = 0; setLimitedUntil(0) }
        SdkTestSupport.stop()
    }

    /**
     * The features route always comes first, and crashes is appended raw, so it must begin with a
     * comma. For example, routes(crashesAnswer) gives GET /features answering {} followed by POST
     * /crashes answering id tok-1.
     */
    private fun routes(crashes: String = "", features: String = "{}") =
        """{"routes":[{"method":"GET","path":"/features","body":$features}$crashes]}"""

    /**
     * The id in this answer becomes the crash token in the follow-up state_logs and attachments
     * paths and the crashId the callback reports.
     */
    private val crashesAnswer = """,{"method":"POST","path":"/crashes","body":{"id":"tok-1"}}"""

    // Only the crash reports: ANRs, fatal hangs and terminations are posted under /crashes/ too.
    private fun BackendStandIn.reports() = received("POST", "/crashes").filter { it.path == "/crashes" }

    /**
     * Returns null if no report arrives before awaitCondition gives up.
     */
    private fun BackendStandIn.awaitReport(): BackendStandIn.Received? {
        SdkTestSupport.awaitCondition { reports().isNotEmpty() }
        return reports().firstOrNull()
    }

    /**
     * Opens the database first, then reads every stored crash row.
     */
    private fun crashes() = DatabaseManager.getInstance().openDatabase().let { CrashReportsDbHelper.retrieveAll() }

    @Test
    fun fatalCrashIsStoredAndSentWithItsLogsAndAttachmentsOnTheNextStart() {
        // On this first start /crashes answers 500, so nothing leaves and the crash can be checked
        // in the database.
        SdkTestSupport.startSdk(routes(""",{"method":"POST","path":"/crashes","status":500,"body":{}}"""))
        val notes = java.io.File(SdkTestSupport.application().cacheDir, "notes.txt").apply { writeText("app notes") }
        com.instabug.library.Instabug.addFileAttachment(android.net.Uri.fromFile(notes), "notes.txt")
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        assertTrue(handler is InstabugUncaughtExceptionHandler)
        // Calling the handler directly raises the crash without ending the test thread; the row
        // must already be stored, since the next line reads it at once.
        handler!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val stored = crashes().single()
        assertEquals(Crash.CrashState.READY_TO_BE_SENT, stored.crashState)
        assertTrue(stored.crashMessage!!.contains("boom"))

        // Second start with a working /crashes route: the stored crash is sent during start.
        val backend = SdkTestSupport.startSdk(routes(crashesAnswer))
        val report = backend.awaitReport()
        assertNotNull(report)
        // handled is false for a crash that came through the uncaught-exception handler.
        assertEquals(false, JSONObject(report!!.body).getBoolean("handled"))
        assertNotNull(backend.awaitRequest("POST", "/crashes/tok-1/state_logs", 5000))
        val attachment = backend.awaitRequest("POST", "/crashes/tok-1/attachments", 5000)
        // The file field must equal the expected encoded content of the notes file attached above.
        assertEquals("YXBwIG5vdGVz", JSONObject(attachment!!.body).getString("file"))
        // Waits until the crash row is gone and the callback has reported the send.
        assertTrue(SdkTestSupport.awaitCondition { crashes().isEmpty() && sent.isNotEmpty() })
        assertEquals("tok-1", sent.single().crashId)
        assertEquals("java.lang.IllegalStateException", sent.single().exceptionName)
    }

    @Test
    fun nonFatalIsSentAndLinkedToTheRunningSession() {
        val backend = SdkTestSupport.startSdk(routes(crashesAnswer))
        // Starting an activity opens a session, which the non-fatal below is linked to.
        Robolectric.buildActivity(Activity::class.java).setup()
        val sessionId = InstabugCore.getRunningSession()!!.id
        CrashReporting.reportException(IllegalArgumentException("handled one"))
        val report = backend.awaitReport()
        assertNotNull(report)
        assertEquals(true, JSONObject(report!!.body).getBoolean("handled"))
        assertTrue(SdkTestSupport.awaitCondition { crashes().isEmpty() })

        val plugin = PluginsManager.getPlugins().single { it is CrashPlugin } as FeatureSessionDataControllerHost
        // The crash plugin's data for that session must carry feature key cd, with one entry in nf
        // for the non-fatal just sent.
        val data = plugin.sessionDataController.collectSessionsData(listOf(sessionId))[sessionId]
        assertEquals("cd", data!!.featureKey)
        assertEquals(1, data.featureData.getJSONArray("nf").length())
    }

    @Test
    fun nonFatalsReportedTwoAtATimeWhileOfflineAreAllSentWhenTheNetworkReturns() {
        val backend = SdkTestSupport.startSdk(routes(crashesAnswer))
        assertTrue(SdkTestSupport.awaitCondition { backend.received("GET", "/features").isNotEmpty() })
        val port = backend.port()
        backend.stop() // the network is down: the reports stay stored
        // Six titles: pair 0 first, pair 0 second, pair 1 first, and so on.
        val titles = (0 until 3).flatMap { listOf("pair $it first", "pair $it second") }
        // Each pair is reported back to back; all six must be stored, one row each.
        titles.chunked(2).forEach { (first, second) ->
            CrashReporting.reportException(IllegalStateException(first))
            CrashReporting.reportException(IllegalArgumentException(second))
        }
        Thread.sleep(1000) // the test's clock stands still: the reports are made in one millisecond
        SdkTestSupport.awaitCondition { crashes().size == titles.size }
        assertEquals(titles.size, crashes().size)
        SdkTestSupport.awaitCondition(1000) { false }

        // Restarts on the same port, so the requests still reach it.
        backend.start(port)
        val connectivity = shadowOf(SdkTestSupport.application().getSystemService(ConnectivityManager::class.java))
        // Telling every registered network callback that a network is available is what starts the
        // pending sends.
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        fun sentTitles() = backend.reports().map { JSONObject(it.body).getString("title") }
        assertTrue(SdkTestSupport.awaitCondition { sentTitles().size == titles.size })
        // Each title must appear in exactly one sent report, so none is lost or sent twice.
        titles.forEach { title -> assertEquals(title, 1, sentTitles().count { it.contains(title) }) }
    }

    @Test
    fun nonFatalMatchingAnIgnoreRuleIsNotReportedAndNoCallbackWhenTheConfigTurnsItOff() {
        // The rule ignores IllegalArgumentException whose message matches secret.*, and
        // metadata_callback false turns the crash-sent callback off.
        val rules = """{"crashes":{"metadata_callback":false,"ignored_non_fatals":[{"en":"java.lang.IllegalArgumentException","em_regex":"secret.*"}]}}"""
        val backend = SdkTestSupport.startSdk(routes(crashesAnswer, rules))
        assertTrue(SdkTestSupport.awaitCondition { backend.received("GET", "/features").isNotEmpty() })
        // Waits until the rule list is loaded; a report made before that would not be filtered.
        assertTrue(SdkTestSupport.awaitCondition { CrashesServiceLocator.crashConfigurationProvider.ignoreNonFatalList?.isNotEmpty() == true })
        CrashReporting.reportException(IllegalArgumentException("secret token"))
        CrashReporting.reportException(IllegalArgumentException("other message"))
        val report = backend.awaitReport()
        // The first report must be the second exception, since the matching one was dropped.
        assertTrue(JSONObject(report!!.body).getString("title").contains("other message"))
        assertNotNull(backend.awaitRequest("POST", "/crashes/tok-1/state_logs", 5000))
        // Gives a late extra report time to arrive before counting.
        Thread.sleep(300)
        assertEquals(1, backend.reports().size)
        assertTrue(sent.isEmpty())
    }

    @Test
    fun earlyCrashIsCachedBeforeTheBuildAndSentOnStart() {
        // Stops the SDK, so early capture is switched on while the SDK is not built.
        SdkTestSupport.stop()
        CrashReporting.enableEarlyCrashCapture(SdkTestSupport.application())
        EarlyCrashesServiceLocator.configurationsProvider.setEarlyCrashesAvailable(true)
        // The crash is raised before the SDK starts, through the default handler that is installed
        // by then.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("early"))
        // an_crash_early_capture set to true in the features answer lets the cached early crash be
        // sent on start.
        val backend = SdkTestSupport.startSdk(routes(crashesAnswer, """{"an_crash_early_capture":true}"""))
        val report = backend.awaitReport()
        assertNotNull(report)
        assertTrue(report!!.body.contains("early"))
        assertTrue(SdkTestSupport.awaitCondition { sent.any { it.crashId == "tok-1" } })
    }

    @Test
    fun rateLimitedCrashIsDeletedAndTheNextOneIsNotSentWhileLimited() {
        // A 429 answer with a period of 60 tells the client to hold off.
        val limited = """,{"method":"POST","path":"/crashes","status":429,"body":{"period":60}}"""
        val backend = SdkTestSupport.startSdk(routes(limited))
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        handler.uncaughtException(Thread.currentThread(), IllegalStateException("first"))
        // The rate-limited crash is deleted rather than kept for a retry.
        assertTrue(crashes().isEmpty())
        handler.uncaughtException(Thread.currentThread(), IllegalStateException("second"))
        assertTrue(crashes().isEmpty())
        // Only the first crash reached the backend; the second was dropped locally while the limit
        // held.
        assertEquals(1, backend.received("POST", "/crashes").size)
    }
}
