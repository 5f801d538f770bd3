/*
 * Tests the SDK's on-disk log files. Each SDK test starts the SDK with a stubbed /features answer
 * holding an sdk_logs object and gets the logs directory from DiskLogWriter. Writes happen off the
 * test thread, so the checks poll the directory. The cases cover daily files kept within size
 * limits with the oldest removed, no files while the backend disables logging, and DiskLogFiles'
 * parsing of file names.
 */
package com.instabug.library.logging

import com.instabug.library.internal.resolver.LoggingSettingResolver
import com.instabug.library.logging.disklogs.DiskLogFiles
import com.instabug.library.logging.disklogs.DiskLogWriter
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.test.SdkTestSupport
import android.os.SystemClock
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DiskLogsTest {

    @After
    fun tearDown() = SdkTestSupport.stop()

    /** Android's clock (read by DateUtils) starts at 1970 in tests: set it to now, as the SDK's file names are. */
    @Before
    fun setUp() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
    }

    private fun startWith(sdkLogs: String): File {
        SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/features","body":{"sdk_logs":$sdkLogs}}]}""")
        // The !! fails the test at once if no logs directory is available.
        return DiskLogWriter.logsDirectory()!!
    }

    @Test
    fun logsGoToDailyFilesWithinTheLimitsDroppingTheOldest() {
        // Limits are in kilobytes, 3 KB in total and 1 KB per file, so the 200 lines below must
        // spread over several files and force old ones out.
        val dir = startWith("""{"enabled":true,"max_total_size_kb":3,"max_file_size_kb":1}""")
        // The first line is logged only once the resolver holds fetched settings.
        assertTrue(SdkTestSupport.awaitCondition { LoggingSettingResolver.getInstance().getLoggingSettings() != null })
        InstabugSDKLogger.d("IBG-Test", "first line")
        assertTrue(SdkTestSupport.awaitCondition { dir.listFiles()?.any { it.text().contains("first line") } == true })
        // single() also asserts that exactly one file exists after the first line.
        val today = dir.listFiles()!!.single()
        assertTrue(DiskLogFiles.isFileFromToday(today))

        // Each line carries at least 60 extra characters, so 200 lines exceed 12 KB, far beyond
        // the 3 KB total.
        repeat(200) { InstabugSDKLogger.w("IBG-Test", "line $it " + "x".repeat(60)) }
        assertTrue(SdkTestSupport.awaitCondition { dir.listFiles()?.any { it.text().contains("line 199 ") } == true })
        val files = dir.listFiles()!!.toList()
        // A range rather than an exact count allows for wherever the per-file size boundaries
        // fall.
        assertTrue(files.size in 2..4)
        assertFalse("the oldest file was deleted", files.any { it.text().contains("first line") })
        // The total must stay under 4 KB plus 200 bytes of slack, which is just above the 3 KB
        // limit.
        assertTrue(files.sumOf { it.length() } <= 4 * 1024 + 200)
    }

    @Test
    fun nothingIsWrittenWhileTheBackendKeepsDiskLogsOff() {
        val dir = startWith("""{"enabled":false}""")
        // The stored settings key shows the features answer was handled before the line is logged.
        assertTrue(SdkTestSupport.awaitCondition { SdkTestSupport.application().getSharedPreferences("instabug", 0).contains("ibg_sdk_logs_settings") })
        InstabugSDKLogger.e("IBG-Test", "not kept")
        // There is no condition to wait for when nothing should be written, so a fixed pause gives
        // any writer time to act.
        Thread.sleep(200)
        assertEquals(0, dir.listFiles()?.size ?: 0)
    }

    @Test
    fun aFileNamedByAnotherDayIsNotTodaysAndBadNamesParseAsMinusOne() {
        val dir = File(SdkTestSupport.application().filesDir, "x").apply { mkdirs() }
        // A numeric name gives a timestamp that falls on another day.
        assertFalse(DiskLogFiles.isFileFromToday(File(dir, "1000.txt")))
        // A name that is not a number parses to -1.
        assertEquals(-1L, DiskLogFiles.parseFileTimestamp(File(dir, "log.txt")))
    }

    /** The writer may delete a file while the test reads the directory. */
    private fun File.text() = runCatching { readText() }.getOrDefault("")
}
