/*
 * Starts and stops the single running V3 session from lifecycle and manual-control events, keeps
 * finished sessions until they are sent, and posts core events when a session starts and ends.
 * Each stop asks the sessions executor to send the finished sessions that the filter and every
 * data controller report as ready, adding each controller's data to every session's JSON. A
 * successful send removes those sessions and tells the controllers to drop their data. A failed
 * send keeps everything for the next attempt.
 */
package com.instabug.library.sessionV3.manager

import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.plugin.PluginsManager
import com.instabug.library.model.v3Session.IBGSession
import com.instabug.library.model.v3Session.SessionEvent
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import com.instabug.library.sessionprofiler.SessionStatsCollector
import com.instabug.library.sessionV3.configurations.SessionConfigs
import com.instabug.library.sessionV3.di.SessionServiceLocator
import com.instabug.library.sessionV3.di.SessionsServiceLocator
import com.instabug.library.sessionV3.providers.FeatureSessionDataController
import com.instabug.library.sessionV3.sync.SessionBatchingFilter
import com.instabug.library.sessionV3.sync.allFilter
import com.instabug.library.sessionV3.providers.FeatureSessionDataControllerHost
import com.instabug.library.sessioncontroller.ManualSessionControl
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.TimeUtils
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Runs the V3 sessions: one starts with the app's first resumed activity (or the app's own call
 * under manual session control) and ends when the app leaves; each finished session is sent to
 * the backend with the data every part holds for it, then that data is dropped.
 */
object SessionManager {

    private const val TAG = "IBG-Core"
    const val ENDPOINT = "/sessions/v3"

    /**
     * Read without a lock, for example by V3SessionDataProvider and SRMonitoringLocator; it is
     * written only inside process, under this object's lock.
     */
    @JvmStatic
    @Volatile
    var currentSession: IBGSession? = null
        private set

    /** Finished sessions not yet sent. */
    private val finished = mutableListOf<IBGSession>()

    /** The app's lifecycle: ignored while the app controls its sessions. */
    internal fun handleEvent(event: SessionEvent) {
        // Rating-dialog events pass even under manual control, because they annotate the running
        // session rather than start or stop one.
        if (event !is SessionEvent.RatingDialog && ManualSessionControl.isManualSessionControlEnabled()) return
        emit(event)
    }

    internal fun emit(event: SessionEvent) = emitEvent(event)

    /** [async]: handled on the sessions' executor. */
    internal fun emitEvent(event: SessionEvent, async: Boolean = false) {
        // By default, process runs on the caller's thread.
        if (async) SessionServiceLocator.sessionExecutor.execute { process(event) } else process(event)
    }

    /**
     * Serializes start, stop and rating updates whether they arrive directly or from the executor.
     */
    @Synchronized
    private fun process(event: SessionEvent) {
        when (event) {
            is SessionEvent.Start -> start(event.isManual)
            is SessionEvent.Stop -> stop()
            is SessionEvent.RatingDialog -> currentSession?.let { session ->
                val handler = SessionServiceLocator.customStoreRateHandler
                val data = handler.applyCustomRateMode(
                    event.data.endTimeStampMicros, SessionServiceLocator.ratingDialogDataMapper.map(event.data)
                )
                // Any earlier rating data on the session is replaced, and the handler is reset
                // after each dialog is recorded.
                currentSession = session.copy(ratingDialogData = data)
                handler.reset()
            }
        }
    }

    private fun start(isManual: Boolean) {
        // A Start while a session is running is ignored, so a duplicate start keeps the existing
        // session and its id.
        if (currentSession != null || !SessionConfigs.isSessionEnabled()) return
        // the parts keep their session data under the running core session's id: the session takes it
        currentSession = IBGSession(InstabugCore.getRunningSession()?.id ?: UUID.randomUUID().toString(), TimeUtils.currentTimeMillis() * 1000, System.nanoTime(), isManual)
        InstabugSDKLogger.d(TAG, "V3 session started: ${currentSession?.id}")
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.V3Session.V3SessionStarted)
    }

    private fun stop() {
        val session = currentSession ?: return
        // The session is cleared first, so a repeated Stop returns at the check above.
        currentSession = null
        // For example, a start at nanoTime 5_000_000_000 and a stop at 8_500_000_000 give
        // 3_500_000 micros, or 3.5 seconds.
        val durationMicros = (System.nanoTime() - session.startNanoTime) / 1000
        // finished has its own lock because the send runs on the executor, outside this object's
        // lock.
        synchronized(finished) { finished += session.copy(durationMicros = durationMicros, stats = statsSnapshot()) }
        InstabugSDKLogger.d(TAG, "V3 session finished: ${session.id}")
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.V3Session.V3SessionFinished)
        notifyDataReadiness(allFilter)
    }

    /**
     * If any stat read fails, the session is stored with null stats and the stop still completes.
     */
    private fun statsSnapshot(): JSONObject? = runCatching {
        val collector = SessionStatsCollector()
        JSONObject().put("battery", collector.getBatteryState().toJson())
            .put("network", collector.getNetworkState().toJson())
            .put("memory", collector.getMemoryUsage().toJson())
            .put("orientation", collector.getScreenOrientation().toJson())
            .put("storage", collector.getStorageUsage().toJson())
    }.getOrNull()

    /** The parts' plugins that hold session data, and the core's own holders. */
    private fun dataControllers(): List<FeatureSessionDataController> =
        (PluginsManager.getPlugins() + SessionServiceLocator.coreDataControllerHosts())
            .filterIsInstance<FeatureSessionDataControllerHost>().map { it.sessionDataController }

    /** Sends the finished sessions that [filter] and every part give as ready (a part's data linked to them is in). */
    @JvmStatic
    fun notifyDataReadiness(filter: SessionBatchingFilter) =
        SessionServiceLocator.sessionExecutor.execute { sendFinishedSessions(filter) }

    private fun sendFinishedSessions(filter: SessionBatchingFilter) {
        val controllers = dataControllers()
        // Readiness is narrowed by the filter first and then by each controller in turn. For
        // example, finished [a, b, c], a filter allowing [a, b] and a controller returning [b]
        // leave only b.
        val readyIds = synchronized(finished) { filter(finished.map { it.id }) }
            .let { ids -> controllers.fold(ids) { ready, controller -> controller.filterReadySessions(ready) } }.toSet()
        val batch = synchronized(finished) { finished.filter { it.id in readyIds } }
        // While v3 is off, the sessions stay held and are tried again on a later notify.
        if (batch.isEmpty() || !SessionConfigs.isV3SessionEnabled()) return
        val ids = batch.map { it.id }
        val sessionsJson = batch.map { it.toJson() }
        // A controller that throws is logged and skipped, so the others still add their data.
        controllers.forEach { controller ->
            runCatching { controller.collectSessionsData(ids) }
                .onFailure { InstabugSDKLogger.e(TAG, "Collecting session data failed: $it", it) }
                .getOrNull()?.forEach { (id, data) ->
                    sessionsJson.getOrNull(ids.indexOf(id))?.put(data.featureKey, data.featureData)
                }
        }
        val request = Request.Builder().method("POST").endpoint(ENDPOINT)
            .setRequestBodyJsonObject(JSONObject().put("ses", JSONArray(sessionsJson))).build()
        SessionsServiceLocator.networkManager.doRequestOnSameThread(1, request, object : Request.Callbacks<RequestResponse, Throwable> {
            override fun onSucceeded(response: RequestResponse?) {
                // Only the sent batch is removed, so sessions that finished during the request
                // stay queued.
                synchronized(finished) { finished.removeAll(batch) }
                // Drop failures are ignored so that every controller still gets the call.
                controllers.forEach { runCatching { it.dropSessionData(ids) } }
                InstabugSDKLogger.d(TAG, "V3 sessions sent: $ids")
            }

            override fun onFailed(error: Throwable?) {
                // Nothing is removed on failure, so the same sessions are sent again on the next
                // notifyDataReadiness, for example after the next stop.
                InstabugSDKLogger.e(TAG, "Sending V3 sessions failed, kept for the next one: $error")
            }
        })
    }

    /** The running session and the finished ones not yet sent. */
    internal fun heldSessions(): List<IBGSession> = listOfNotNull(currentSession) + synchronized(finished) { finished.toList() }
}
