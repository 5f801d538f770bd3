/*
 * Keeps at most one running core session, started by start and cleared by finish. Both change the
 * session under the object's lock, then log, post the session event and wake or sleep the plugins
 * outside the lock. The device uuid is created once per install in shared preferences and reused
 * after that.
 */
package com.instabug.library.core

import android.content.Context
import android.os.Build
import com.instabug.library.Instabug
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.plugin.PluginsManager
import com.instabug.library.model.common.Session
import com.instabug.library.model.session.CoreSession
import com.instabug.library.util.InstabugSDKLogger
import java.util.UUID

/** Starts a core session when the app comes to the foreground and finishes it when it leaves. */
object CoreSessionManager {

    @Volatile
    private var running: CoreSession? = null

    @JvmStatic
    fun getRunningSession(): Session? = running

    @JvmStatic
    fun start() {
        synchronized(this) {
            // A start while a session is running, or while the SDK is off or not built, does
            // nothing.
            if (running != null || !Instabug.isEnabled()) return
            // The start timestamp is wall-clock millis times 1000, giving micros. The nano time is
            // kept alongside so durations can be measured without being shifted by clock changes.
            running = CoreSession(
                id = UUID.randomUUID().toString(),
                os = "SDK Level ${Build.VERSION.SDK_INT}",
                appVersion = appVersion(),
                uuid = getDeviceUuid() ?: "",
                startTimestampMicros = System.currentTimeMillis() * 1000,
                startNanoTime = System.nanoTime()
            )
        }
        InstabugSDKLogger.d("IBG-Core", "Session started: ${running?.id}")
        PluginsManager.wake()
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.Session.SessionStarted)
    }

    @JvmStatic
    fun finish() {
        synchronized(this) {
            // With no running session, finish returns before posting, so one session's
            // SessionFinished is posted at most once.
            running ?: return
            running = null
        }
        InstabugSDKLogger.d("IBG-Core", "Session finished")
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.Session.SessionFinished)
        PluginsManager.sleep()
    }

    /**
     * A missing context or a failed package lookup yields null as the session's app version.
     */
    private fun appVersion(): String? = Instabug.getApplicationContext()?.let { context ->
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
    }

    /** An id of this install, kept in the core's preferences; null before the SDK has a context. */
    @JvmStatic
    fun getDeviceUuid(): String? {
        val prefs = Instabug.getApplicationContext()?.getSharedPreferences("instabug", Context.MODE_PRIVATE) ?: return null
        return prefs.getString("device_uuid", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_uuid", it).apply() }
    }
}
