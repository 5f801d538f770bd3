/*
 * Follows an execution trace that ends before any APM session exists. The trace is stored as
 * dangling and then moved into the session that opening an activity starts. It is counted in that
 * session's metadata and sent with it. The SDK is started against a backend that enables traces
 * with a sync interval of 0, and stopping the activity leads to the POST the test awaits.
 */
package com.instabug.apm.cache

import android.app.Activity
import com.instabug.apm.cache.model.ExecutionTraceCacheModel
import com.instabug.apm.di.ServiceLocator
import com.instabug.test.SdkTestSupport
import com.instabug.test.SdkTestSupport.awaitCondition
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExecutionTracesMigrationTest {

    private val features = """{"apm":{"enabled":true,"sync_interval":0,"traces":{"enabled":true}}}"""
    private var activity: org.robolectric.android.controller.ActivityController<Activity>? = null

    @After
    fun tearDown() {
        activity?.let { runCatching { it.pause().stop() } }
        SdkTestSupport.stop()
    }

    @Test
    fun traceEndedWithoutSessionMovesIntoTheNextApmSessionAndIsSentWithIt() {
        val backend = SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/features","body":$features}]}""")
        // Waits until the features payload has been applied, so the trace flag is on before the
        // insert.
        assertTrue(awaitCondition { ServiceLocator.getApmConfigurationProvider().isExecutionTraceFeatureEnabled })
        val trace = ExecutionTraceCacheModel.Builder("checkout", 0).setDuration(42).setAttrs(mapOf("step" to "pay")).build()
        // No session exists yet, so the trace lands in the dangling store, as the next line
        // checks.
        assertTrue(ServiceLocator.getExecutionTracesHandler().insertTrace(trace))
        assertEquals(listOf("checkout"), ServiceLocator.getDanglingExecutionTracesCacheHandler().getTracesByLimit(10).map { it.name })

        activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(awaitCondition { ServiceLocator.getSessionHandler().currentSession != null })
        val sessionId = ServiceLocator.getSessionHandler().currentSession!!.id
        // The move runs asynchronously once the session starts, so the test waits for it before
        // reading.
        assertTrue(awaitCondition { ServiceLocator.getExecutionTracesCacheHandler().getTraces(sessionId).isNotEmpty() })
        val moved = ServiceLocator.getExecutionTracesCacheHandler().getTraces(sessionId).single()
        assertEquals(42L, moved.duration)
        assertEquals(mapOf("step" to "pay"), moved.attrs)
        // Moving deletes the dangling row and adds one to the session's trace total.
        assertTrue(ServiceLocator.getDanglingExecutionTracesCacheHandler().getTracesByLimit(10).isEmpty())
        assertEquals(1, ServiceLocator.getSessionMetaDataCacheHandler()!!.getSessionMetaData(sessionId)!!.executionTracesTotalCount)
        // Cleared afterward so tearDown does not stop the activity a second time.
        activity!!.pause().stop()
        activity = null
        val sent = backend.awaitRequest("POST", "/apm/v1/sessions", 5000)
        assertTrue(sent?.body.toString(), sent!!.body.contains("checkout"))
    }
}
