/*
 * Exercises the two network log stores directly against the database. In the per-session store,
 * only logs with a response are returned as ended, and trimming removes the oldest rows. The store
 * for logs without a session is read and deleted oldest first. init() opens the database before
 * each test, and logs reference a session row created through SdkTestSupport.
 */
package com.instabug.apm.cache

import com.instabug.test.SdkTestSupport
import com.instabug.apm.cache.handler.networklog.DanglingNetworkLogCacheHandlerImpl
import com.instabug.apm.cache.handler.networklog.NetworkLogCacheHandlerImpl
import com.instabug.apm.model.APMNetworkLog
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApmNetworkLogStorageTest {

    /**
     * Both handlers take a provider lambda, so they reach the DatabaseManager only when called,
     * after init() has run.
     */
    private val logs = NetworkLogCacheHandlerImpl { DatabaseManager.getInstance() }
    private val dangling = DanglingNetworkLogCacheHandlerImpl { DatabaseManager.getInstance() }

    /**
     * With ended true the log gets a 200 response and a 30 duration; otherwise both stay unset and
     * the log is not returned as ended.
     */
    private fun log(url: String, ended: Boolean = true) = APMNetworkLog().apply {
        this.url = url
        method = "GET"
        if (ended) { responseCode = 200; totalDuration = 30 }
    }

    @Before
    fun init() = DatabaseManager.init(RuntimeEnvironment.getApplication())

    private fun session(): String = SdkTestSupport.storeApmSession().id

    @Test
    fun onlyEndedLogsAreSentAndTrimmingDropsTheOldestOfTheSession() {
        val sessionId = session()
        logs.insertNetworkLog(sessionId, log("https://a.test").apply { attributes = mapOf("k" to "v") })
        // Stored but not ended, so the read below skips it, yet it still occupies a row of the
        // session.
        logs.insertNetworkLog(sessionId, log("https://running.test", ended = false))
        logs.insertNetworkLog(sessionId, log("https://b.test").apply { externalTraceStartTimestampMillis = 5L })

        val ended = logs.getEndedNetworkLogsForSession(sessionId)
        assertEquals(listOf("https://a.test", "https://b.test"), ended.map { it.url })
        assertEquals(mapOf("k" to "v"), ended.first().attributes)
        assertEquals(5L, ended.last().externalTraceStartTimestampMillis)

        // Three rows are stored in the session, so a limit of two removes one, the oldest
        // (a.test); the running log remains but is still not returned as ended.
        assertEquals(1, logs.trimToLimit(sessionId, 2))
        assertEquals(listOf("https://b.test"), logs.getEndedNetworkLogsForSession(sessionId).map { it.url })
    }

    @Test
    fun danglingLogsAreReadAndDeletedOldestFirst() {
        listOf("1", "2", "3").forEach { dangling.insertNetworkLog(log("https://$it.test")) }
        // Of three logs, a limit of two returns the first two inserted, and deleting by the same
        // limit removes exactly those.
        assertEquals(listOf("https://1.test", "https://2.test"), dangling.getNetworkLogsByLimit(2).map { it.url })
        dangling.deleteNetworkLogsByLimit(2)
        assertEquals(listOf("https://3.test"), dangling.getNetworkLogsByLimit(5).map { it.url })
    }
}
