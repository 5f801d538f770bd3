/*
 * Robolectric tests of the SDK's hang and exit reporting, each run against a test backend that
 * records requests. A main thread blocked in the foreground must become a stored ANR that is
 * posted once the network-activated event is published. A shorter block must be posted as a fatal
 * hang, and its table emptied afterwards. A background ANR found in the ActivityManager's exit
 * records for a past session must be migrated and posted as a "v2" ANR, and exit records from the
 * previous run must be reported or rejected as terminations. Files and exit records are seeded
 * before `startSdk`, because the SDK reads them as it starts; `tearDown` stops the SDK after each
 * test.
 */
package com.instabug.anr

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.ApplicationExitInfo
import android.content.Context
import com.instabug.anr.cache.AnrReportsDbHelper
import com.instabug.bganr.BackgroundAnrTraceFileParser
import com.instabug.commons.snapshot.writeSerializable
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.internal.storage.DiskUtils
import com.instabug.library.model.State
import com.instabug.library.internal.storage.cache.dbv2.IBGDbContract.FatalHangEntry
import com.instabug.library.internal.storage.cache.dbv2.IBGDbManager
import com.instabug.terminations.DefaultTerminationsValidator
import com.instabug.terminations.PostAndroidRTerminationSnapshot
import com.instabug.terminations.configuration.TerminationsConfigurationProviderImpl
import com.instabug.test.SdkTestSupport
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AnrJobsTest {
    /**
     * A getter rather than a stored value, so each access returns the application that
     * `SdkTestSupport` currently provides instead of one cached from an earlier test.
     */
    private val ctx: Context get() = SdkTestSupport.application()
    /**
     * The Robolectric shadow of the system ActivityManager, which lets a test add
     * `ApplicationExitInfo` records for the SDK to read as past exits of the app.
     */
    private val activityManager get() = shadowOf(ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)

    @After
    fun tearDown() = SdkTestSupport.stop()

    /**
     * Builds one exit record under this app's package name as process name. When `trace` is given,
     * its bytes become the record's trace input stream, which the background-ANR path parses. When
     * it is null, no trace stream is set.
     */
    private fun addExitInfo(reason: Int, timestamp: Long, importance: Int, trace: String? = null) =
        activityManager.addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setReason(reason).setTimestamp(timestamp).setImportance(importance)
                .setProcessName(ctx.packageName).apply { trace?.let { setTraceInputStream(it.byteInputStream()) } }.build()
        )

    @Test
    fun aBlockedMainThreadInTheForegroundIsStoredAsAnAnrAndSent() {
        val backend = SdkTestSupport.startSdk()
        Robolectric.buildActivity(Activity::class.java).setup()
        // Because the condition is never true, this call just waits out its 1000 ms limit before
        // the main thread is blocked.
        SdkTestSupport.awaitCondition(1000) { false } // the detector starts and sees the main thread run
        // Robolectric runs the main looper on the test thread, so sleeping here is what keeps the
        // main thread busy for the detector.
        Thread.sleep(6500) // the main looper isn't idled meanwhile: the main thread is blocked
        // The ANR must first be stored in the database; the send is triggered separately below.
        assertTrue(SdkTestSupport.awaitCondition { AnrReportsDbHelper.getAnrsCount() > 0 })

        // Publishing the network-activated event is the step this test uses to have the stored ANR
        // sent; the request is then awaited for up to 5 s.
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.NetworkActivated)
        val body = JSONObject(backend.awaitRequest("POST", "/crashes/anr", 5000)!!.body)
        assertTrue(body.getString("title").contains("ANRError"))
        // ANRs caught live are expected to carry "v1", while the migrated background ANR in the
        // third test is told apart by "v2".
        assertEquals("v1", body.getString("anr_version"))
    }

    @Test
    fun aFatalHangIsStoredAndSynced() {
        val backend = SdkTestSupport.startSdk()
        Robolectric.buildActivity(Activity::class.java).setup()
        SdkTestSupport.awaitCondition(1000) { false }
        // A 3 s block, shorter than the 6.5 s of the ANR test, is what this test expects to be
        // reported as a fatal hang.
        Thread.sleep(3000)
        val body = JSONObject(backend.awaitRequest("POST", "/crashes/fatal_hangs", 5000)!!.body)
        assertTrue(body.getString("title").contains("Fatal hang"))
        assertTrue(SdkTestSupport.awaitCondition {
            // Counts every row of the fatal hang table, and `use` closes the cursor. Zero rows
            // after the post means the sent hang was removed from storage.
            IBGDbManager.getInstance().query(FatalHangEntry.TABLE_NAME, null, null, null, null, null, null, null).use { it.count } == 0
        })
    }

    @Test
    fun aBackgroundAnrOfAPastSessionIsMigratedFromTheExitInfoAndSent() {
        // The past session begins a minute ago, and its exit record is dated 1 s later, so the ANR
        // falls inside that session.
        val start = System.currentTimeMillis() - 60_000
        // Lays out a past session's directory: a `bg_anr` folder holding an empty trace file, an
        // empty file whose name carries the start time, and a serialized state snapshot.
        val sessionDir = File(DiskUtils.getInstabugInternalDirectory(ctx), "crashes/past-session")
        File(sessionDir, "bg_anr").mkdirs()
        File(sessionDir, "$start-sst").createNewFile()
        File(sessionDir, "bg_anr/trace-bl.txt").createNewFile()
        writeSerializable(File(sessionDir, "state_snapshot"), State.getNonChangingState(ctx)) // as the state captor leaves it
        // `IMPORTANCE_CACHED` marks the process as not in the foreground when it died, which the
        // asserts below expect to surface as app_status "background". `TRACE` supplies the thread
        // dump to parse.
        addExitInfo(ApplicationExitInfo.REASON_ANR, start + 1000, RunningAppProcessInfo.IMPORTANCE_CACHED, TRACE)

        // The fetched features turn on `crashes.bg_anr`; without it this path is not expected to
        // run.
        val backend = SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/features","body":{"crashes":{"bg_anr":true}}}]}""")
        Robolectric.buildActivity(Activity::class.java).setup()
        // Waits for a posted ANR whose body contains "v2". On failure, the message lists every
        // request the backend received.
        assertTrue(backend.received().toString(), SdkTestSupport.awaitCondition { backend.received("POST", "/crashes/anr").any { "\"v2\"" in it.body } })
        val body = JSONObject(backend.received("POST", "/crashes/anr").first { "\"v2\"" in it.body }.body)
        assertEquals("background", body.getString("app_status"))
        // The title is expected to name `com.example.App.block`, the app frame under
        // `Thread.sleep` in the main thread of `TRACE`.
        assertTrue(body.getString("title").contains("com.example.App.block"))
        assertFalse(sessionDir.exists()) // migrated: the past session's files are cleansed
    }

    @Test
    fun aTerminationOfThePreviousRunIsDetectedOnTheNextStartAndSent() {
        // The terminations directory is created and filled as the previous run would leave it,
        // before the SDK starts.
        val dir = File(DiskUtils.getInstabugInternalDirectory(ctx), "terminations").apply { mkdirs() }
        writeSerializable(File(dir, "trm-snapshot"), PostAndroidRTerminationSnapshot(listOf(true, true), "app-past"))
        // A user-requested exit 2 s ago at foreground importance is the case the test expects to
        // be reported as a foreground termination.
        addExitInfo(ApplicationExitInfo.REASON_USER_REQUESTED, System.currentTimeMillis() - 2000, RunningAppProcessInfo.IMPORTANCE_FOREGROUND)

        val backend = SdkTestSupport.startSdk()
        Robolectric.buildActivity(Activity::class.java).setup()
        val body = JSONObject(backend.awaitRequest("POST", "/crashes/terminations", 5000)!!.body)
        assertEquals("foreground", body.getString("app_status"))
        // `optString` yields "" for a missing key, and `ifEmpty` turns that into null, so a
        // missing or empty id both fail the check.
        assertNotNull(body.optString("id").ifEmpty { null })
    }

    @Test
    fun aCrashOrAnExitLongBeforeTheNextStartIsNoTermination() {
        val dir = File(DiskUtils.getInstabugInternalDirectory(ctx), "terminations").apply { mkdirs() }
        writeSerializable(File(dir, "trm-snapshot"), PostAndroidRTerminationSnapshot(listOf(true), "app-past"))
        addExitInfo(ApplicationExitInfo.REASON_CRASH, System.currentTimeMillis() - 2000, RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        val backend = SdkTestSupport.startSdk()
        Robolectric.buildActivity(Activity::class.java).setup()
        // Waits until no "trm-snapshot-old" file remains and a "trm-snapshot" exists, which shows
        // the snapshots were processed at start.
        assertTrue(SdkTestSupport.awaitCondition { !File(dir, "trm-snapshot-old").exists() && File(dir, "trm-snapshot").exists() })
        // `awaitRequest` returns null when nothing matches within 1000 ms, so null here means no
        // termination was sent.
        assertEquals(null, backend.awaitRequest("POST", "/crashes/terminations", 1000))

        // With a threshold of 10_000, the gap from trmTime to firstFGTime is 10_000 (true), 10_001
        // (false) and 0 (false). At these points, a gap counts only when it is above zero and no
        // larger than the threshold.
        val validator = DefaultTerminationsValidator.Factory(TerminationsConfigurationProviderImpl().apply { setThreshold(10_000) })
        assertTrue(validator(firstFGTime = 20_000, trmTime = 10_000))
        assertFalse(validator(firstFGTime = 20_001, trmTime = 10_000))
        assertFalse(validator(firstFGTime = 10_000, trmTime = 10_000))
    }

    @Test
    fun theTraceParserTakesTheMainThreadAsTheErrorAndKeepsASlotForItWithinTheLimit() {
        // The parser reads `TRACE`, names the error "Background ANR" and uses the third argument
        // as the stack trace's first line. It returns the details object and the threads array.
        val (details, threads) = BackgroundAnrTraceFileParser()(TRACE.byteInputStream(), "Background ANR", "ANRError: Background ANR", 1, 10)
        val error = details.getJSONObject("error")
        assertEquals("Background ANR", error.getString("name"))
        // The main thread's top frame is `Thread.sleep(Native Method)`, and its location is
        // rendered with line -2.
        assertEquals("Native Method:-2", error.getString("location"))
        assertTrue(error.getString("stackTrace").startsWith("ANRError: Background ANR\n"))
        assertEquals(1, threads.length())
        // Of the four threads in `TRACE`, one is kept in the array, two are counted as dropped,
        // and the Terminated one is counted on its own.
        assertEquals(2, details.getInt("droppedThreads"))
        assertEquals(1, details.getInt("terminatedThreads"))
    }

    private companion object {
        /**
         * A thread dump in the format of an ANR trace, with four threads. `trimMargin` strips only
         * up to the first "|" on each line, so the inner "  | group=" lines keep their own pipe as
         * a real dump has it.
         */
        val TRACE = """
            |----- pid 1234 at 2026-01-01 10:00:00 -----
            |Cmd line: com.example
            |
            |DALVIK THREADS (4):
            |"worker" prio=5 tid=2 Waiting
            |  | group="main" sCount=1
            |  at java.lang.Object.wait(Native Method)
            |
            |"main" prio=5 tid=1 Sleeping
            |  | group="main" sCount=1
            |  at java.lang.Thread.sleep(Native Method)
            |  at com.example.App.block(App.java:10)
            |
            |"gone" prio=5 tid=3 Terminated
            |  | group="main"
            |
            |"other" prio=5 tid=4 Runnable
            |  | group="main"
            |  at com.example.Other.run(Other.java:5)
            |
            |----- end 1234 -----
            |""".trimMargin()
    }
}
