package com.instabug.apm

import android.app.Activity
import android.os.SystemClock
import com.instabug.apm.di.ServiceLocator
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.test.SdkTestSupport
import com.instabug.test.SdkTestSupport.awaitCondition
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class ApmScreensStartTest {

    private fun start(extra: String = "") = ShadowChoreographer.setPaused(true).let {
        SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/features","body":{"apm":{"enabled":true,"sync_interval":0,
            "ui":{"enabled":true,"ui_hangs_enabled":true,"screen_loading":{"enabled":true,"end_api_enabled":true}}$extra}}}]}""").also {
            assertTrue(awaitCondition { ServiceLocator.getApmConfigurationProvider().isAPMEnabled })
            // the parts start on the APM executor, then on the UI traces' one: wait for both
            listOf(ServiceLocator.getSingleThreadExecutor(com.instabug.apm.lifecycle.AppLaunchLifeCycleCallbacksImpl.APM_EXECUTOR),
                com.instabug.apm.uitrace.di.UiTracesServiceLocator.getUiTracesExecutor()).forEach { executor ->
                val ran = java.util.concurrent.CountDownLatch(1)
                executor.execute { ran.countDown() }
                assertTrue(awaitCondition { ran.count == 0L })
            }
        }
    }

    private fun rows(table: String): List<Map<String, String?>> =
        DatabaseManager.getInstance().openDatabase().query(table, null, null, null, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).associate { c.getColumnName(it) to c.getString(it) } else null }.toList()
        }

    @After
    fun tearDown() {
        SdkTestSupport.stop()
        awaitCondition { ServiceLocator.getSessionHandler().currentSession == null }
        ServiceLocator.getApmConfigurationProvider().setAPMFeatureAvailability(false)
    }

    @Test
    fun launchedActivityStoresItsScreenLoadingStages() {
        start()
        // each stage takes time: the clock moves between its pre- and post- callbacks
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        app.registerActivityLifecycleCallbacks(object : android.app.Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: android.os.Bundle?) = SystemClock.sleep(3)
            override fun onActivityStarted(a: Activity) = SystemClock.sleep(2)
            override fun onActivityResumed(a: Activity) = SystemClock.sleep(1)
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: android.os.Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        val activity = Robolectric.buildActivity(Activity::class.java).create().start()
        assertTrue(awaitCondition { ServiceLocator.getSessionHandler().currentSession != null })
        activity.postCreate(null).resume().visible()
        activity.pause().stop()
        assertTrue(rows("apm_ui_traces").toString(), awaitCondition { rows("apm_ui_loading").isNotEmpty() })
        val loading = rows("apm_ui_loading").single()
        assertTrue(loading.toString(), loading["stages"]!!.contains("ac_on_c_mus"))
    }

    @Test
    fun fragmentOfALaunchedActivityStoresItsSpans() {
        start(""","fragment_spans":{"enabled":true}""")
        val activity = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup()
        assertTrue(awaitCondition { ServiceLocator.getSessionHandler().currentSession != null })
        activity.get().supportFragmentManager.beginTransaction().add(androidx.fragment.app.Fragment(), "f").commitNow()
        assertTrue(awaitCondition { rows("apm_fragment_spans").isNotEmpty() })
        assertTrue(rows("apm_fragment_span_events").toString(), awaitCondition { rows("apm_fragment_span_events").isNotEmpty() })
        activity.pause().stop()
    }
}
