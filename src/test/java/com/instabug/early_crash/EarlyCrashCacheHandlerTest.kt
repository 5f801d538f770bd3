/*
 * Runs the early-crash file cache against a JUnit temporary folder. Crashes are saved as files
 * under early_crashes, read back by id, listed, picked as most recent by file time, trimmed and
 * deleted. ExecutionMode.immediate is passed to every call so each result is ready at once.
 */
package com.instabug.early_crash

import com.instabug.early_crash.caching.EarlyCrashCacheHandler
import com.instabug.early_crash.caching.ReportsDirectory
import com.instabug.early_crash.threading.ExecutionMode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EarlyCrashCacheHandlerTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val handler by lazy {
        // The factory gets the application and the base folder as lambdas, here pointing at the
        // temporary folder.
        EarlyCrashCacheHandler(ReportsDirectory.Factory({ RuntimeEnvironment.getApplication() }, { folder.root }))
    }

    @Test
    fun `saved crashes are read back by id and the most recent one, and trimmed to the limit`() {
        val mode = ExecutionMode.immediate
        handler.save(1L, JSONObject().put("title", "one"), mode)
        handler.save(2L, JSONObject().put("title", "two"), mode)
        // Backdates crash 1's file, so crash 2 counts as most recent whatever the save timing.
        java.io.File(folder.root, "early_crashes/1.txt").setLastModified(1_000)

        // Value-returning calls go through the immediate mode and give the value (not Unit).
        assertEquals("one", handler.get("1", mode)?.getString("title"))
        assertEquals(setOf("1", "2"), handler.getIds(mode).toSet())
        assertEquals("2", handler.getMostRecent(mode)?.first)

        // Trimming to 1 keeps only the newest file, crash 2.
        handler.trim(1, mode)
        assertEquals(listOf("2"), handler.getIds(mode))
        handler.delete("2", mode)
        assertNull(handler.getMostRecent(mode))
    }
}
