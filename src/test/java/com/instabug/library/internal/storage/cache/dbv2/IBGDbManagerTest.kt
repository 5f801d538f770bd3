/*
 * Runs against the SDK's real database schema under Robolectric. One test inserts, updates and
 * queries a bugs_table row through IBGDbManager and its wrapper types. The other inserts two APM
 * app flows with one attribute each, then checks that ApmAppFlowEntry.DELETE_ALL leaves no
 * attributes for those flows.
 */
package com.instabug.library.internal.storage.cache.dbv2

import android.content.ContentValues
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.contract.apm.ApmAppFlowEntry
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IBGDbManagerTest {

    /**
     * Initialises DatabaseManager with the application before every test, ahead of the getInstance
     * calls each test makes.
     */
    @Before
    fun init() = DatabaseManager.init(RuntimeEnvironment.getApplication())

    @Test
    fun roundTripsABugRowThroughTheSchema() {
        val db = IBGDbManager.getInstance()
        val values = IBGContentValues().apply {
            put("id", "b1", false)
            put("bug_state", "READY_TO_BE_SENT", true)
        }
        db.insert("bugs_table", null, values)
        val update = IBGContentValues().apply { put("bug_state", "LOGS_READY_TO_BE_UPLOADED", true) }
        // update returns the number of affected rows; exactly one row has id "b1", so the result
        // is 1.
        assertEquals(1, db.update("bugs_table", update, "id = ?", listOf(IBGWhereArg("b1", false))))

        // use closes the cursor once the checks are done.
        db.query("bugs_table", null, "id = ?", listOf(IBGWhereArg("b1", false)), null, null, null, null).use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("LOGS_READY_TO_BE_UPLOADED", it.getString("bug_state"))
        }
    }

    @Test
    fun deletingAllAppFlowsDeletesTheirAttributes() {
        val db = DatabaseManager.getInstance().openDatabase()
        val flowIds = listOf("a", "b").map { name ->
            db.insert("apm_flow", null, ContentValues().apply { put("name", name); put("app_launch_id", "l") })
        }
        flowIds.forEach { id ->
            db.insert("apm_flow_attribute", null, ContentValues().apply { put("flow_id", id); put("key", "k") })
        }
        val ids = flowIds.map(Long::toString)
        // The ids are bound as string arguments to the IN clause built by joinToArgs. The lambda
        // is called twice so the count is read before and after the delete.
        val countAttributes = { db.rawQuery("SELECT COUNT(*) FROM apm_flow_attribute WHERE flow_id IN ${ids.joinToArgs()}", ids.toTypedArray()).use { it.moveToFirst(); it.getInt(0) } }
        assertEquals(2, countAttributes())

        // Only the flows are targeted; zero attributes afterwards shows the delete also reaches
        // the rows that reference them.
        db.execSQL(ApmAppFlowEntry.DELETE_ALL)
        assertEquals(0, countAttributes())
    }
}
