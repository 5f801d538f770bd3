package com.example.app

import android.os.Looper
import com.instabug.library.Instabug
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.plugin.PluginsManager
import com.instabug.library.networkv2.NetworkManager
import com.instabug.stubs.backend.BackendStandIn
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * Runs the example app in Robolectric (the host here) against the backend stand-in, and prints what
 * the SDK started: `mvn -B test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ExampleRun {

    companion object {
        private lateinit var backend: BackendStandIn
        private val fetched = mutableListOf<String>()

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            backend = BackendStandIn(File("example/backend-data.json")).start()
            NetworkManager.setBaseUrl(backend.baseUrl())
            IBGCoreEventSubscriber.subscribe { if (it is IBGSdkCoreEvent.FeaturesFetched) fetched += it.response }
            println("Backend stand-in at ${backend.baseUrl()}")
        }

        @JvmStatic
        @AfterClass
        fun stopBackend() = backend.stop()
    }

    @Test
    fun run() {
        println("SDK built: ${Instabug.isBuilt()}, enabled: ${Instabug.isEnabled()}")
        println("Plugins started: ${PluginsManager.getPlugins().map { it.javaClass.simpleName }}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        println("Session running: ${InstabugCore.getRunningSession()?.id}")
        await { fetched.isNotEmpty() }
        println("Feature config arrived: ${fetched.firstOrNull()}")
        activity.pause().stop().destroy()
        println("App in background, session running: ${InstabugCore.getRunningSession()?.id}")
        println("Backend received:")
        backend.received().forEach { println("  ${it.method} ${it.path}") }
    }

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
