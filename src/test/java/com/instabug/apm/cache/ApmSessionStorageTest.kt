/*
 * Tests the APM session store together with the per-session metadata and app launch stores, all on
 * the database that init() opens. The first test follows a session from insertion through ending,
 * syncing and deletion. The second trims launches of one type and resets launch counters for one
 * session only. Sessions are made from core sessions built by SdkTestSupport, and insert returns
 * the stored session with its id.
 */
package com.instabug.apm.cache

import com.instabug.apm.cache.handler.applaunch.AppLaunchCacheHandlerImpl
import com.instabug.apm.cache.handler.session.SessionCacheHandlerImpl
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandlerImpl
import com.instabug.apm.cache.model.AppLaunchCacheModel
import com.instabug.apm.configuration.APMConfigurationProviderImpl
import com.instabug.apm.logger.internal.Logger
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.utils.stability.handler.exception.ExceptionHandler
import com.instabug.test.SdkTestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApmSessionStorageTest {

    /**
     * The logger is built on a configuration provider made from an identity lambda and a null
     * second argument.
     */
    private val sessions = SessionCacheHandlerImpl(ExceptionHandler(), Logger(APMConfigurationProviderImpl({ it }, null)))
    private val metaData = SessionMetaDataCacheHandlerImpl()
    private val launches = AppLaunchCacheHandlerImpl()

    @Before
    fun init() = DatabaseManager.init(RuntimeEnvironment.getApplication())

    @Test
    fun endedSessionIsReadyToSendThenDeletedOnceSynced() {
        val first = sessions.insert(SdkTestSupport.coreSession("core-1"))!!
        val second = sessions.insert(SdkTestSupport.coreSession("core-2"))!!
        // Previous and next follow insertion order: first comes before second.
        assertEquals(first.id, sessions.getPreviousSession(second.id)!!.id)
        assertEquals(second.id, sessions.getNextSession(first.id)!!.id)

        // Only first gets an end reason, and only it is then ready to be sent; second, still open,
        // is not.
        sessions.updateEndReason(first.id, 500, 1)
        assertEquals(listOf("core-1"), sessions.getReadyToBeSentSessions().map { it.coreId })

        sessions.changeSessionSyncStatus(listOf(first.id), SessionCacheHandlerImpl.SYNC_STATUS_SYNCED)
        // Deleting by synced status removes first alone, so only core-2 is left for the core id
        // query.
        sessions.deleteSessionsBySyncStatus(SessionCacheHandlerImpl.SYNC_STATUS_SYNCED)
        assertEquals(listOf("core-2"), sessions.queryByCoreIds(listOf("core-1", "core-2")).map { it.coreId })
        // The deleted session's metadata is gone with it.
        assertNull(metaData.getSessionMetaData(first.id))
    }

    @Test
    fun trimmingKeepsTheNewestLaunchesOfATypeAndResetTouchesOneSession() {
        val a = sessions.insert(SdkTestSupport.coreSession("a"))!!.id
        val b = sessions.insert(SdkTestSupport.coreSession("b"))!!.id
        // Cold launches with start times 0, 1 and 2, plus one hot launch carrying a stage map.
        repeat(3) { i -> launches.insertAppLaunch(a, AppLaunchCacheModel().apply { type = "cold"; startTime = i.toLong() }) }
        launches.insertAppLaunch(a, AppLaunchCacheModel().apply { type = "hot"; stages = mapOf("eal_mus" to "0") })

        // Trimming cold launches to two removes one, the launch with start time 0; the hot launch
        // does not count toward the cold limit and keeps its stages.
        assertEquals(1, launches.trimAppLaunchesToLimit(a, 2, "cold"))
        val kept = launches.getAppLaunchesForSession(a)
        assertEquals(listOf(1L, 2L), kept.filter { it.type == "cold" }.map { it.startTime })
        assertEquals(mapOf("eal_mus" to "0"), kept.single { it.type == "hot" }.stages)

        metaData.addToAppLaunchesTotalCount(a, 4)
        metaData.addToAppLaunchesDroppedCount(a, 1)
        metaData.addToAppLaunchesTotalCount(b, 2)
        // Resetting a's counters sets its total to 0 and leaves b's total of 2 unchanged.
        metaData.resetAppLaunchesCounts(a)
        assertEquals(0, metaData.getSessionMetaData(a)!!.appLaunchesTotalCount)
        assertEquals(2, metaData.getSessionMetaData(b)!!.appLaunchesTotalCount)
    }
}
