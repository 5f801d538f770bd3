/*
 * Collects app and device state for a report and turns it into JSON text and back. Builder fills
 * an early state from the device and SDK settings, then adds the running session id, the feature
 * flags and the kept app log lines. toJson passes every item through the backend's feature flags
 * mode and writes the non-null ones, while fromJson reads the same keys back. Java serialization
 * goes through this JSON text, so a state read back from a stream or a file keeps its feature
 * flags as they were written.
 */
package com.instabug.library.model

import android.content.Context
import android.os.Build
import com.instabug.library.core.InstabugCore
import com.instabug.library.featuresflags.EnhancementRequestBodyParams
import com.instabug.library.featuresflags.di.FeaturesFlagServiceLocator
import com.instabug.library.featuresflags.mappers.asJsonObject
import com.instabug.library.logging.InstabugLog
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.DeviceStateProvider
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable
import java.util.Locale

/** The app and device state that goes with a report, serialized to the report's JSON keys. */
open class State : Serializable {
    /**
     * One JSON key and its value; a null value leaves the key out of toJson.
     */
    class StateItem<T>(val key: String?, val value: T?) : Serializable

    var sessionId: String? = null
    var email: String? = null
    var userAttributes: String? = null
    var userData: String? = null
    var tags: String? = null
    var appStatus: String? = null
    /**
     * Zero means unset: earlyStateItems turns it into null, so toJson leaves reported_at out.
     */
    var reportedAt: Long = 0L
    var device: String? = null
    var os: String? = null
    var appVersion: String? = null
    var locale: String? = null
    var appToken: String? = null
    var networkLogs: String? = null
    var instabugLog: String? = null
    var userEvents: String? = null
    var screenShotAnalytics: String? = null
    /** The app's feature flags when the state was built: a JSON array of {key, value}. */
    var featureFlags: String? = null
    /** The feature flags as a stored state held them, already in the backend's mode. */
    private var storedFeatureFlags: Map<String, Any?> = emptyMap()
    var visualUserSteps: String? = null
    /**
     * items gives these arrays as their text, so even an empty one is sent as "[]" rather than
     * leaving its key out.
     */
    private var consoleLogs = JSONArray()
    private var userSteps = JSONArray()

    /**
     * Appends after the lines already held, in the given order.
     */
    fun appendConsoleLogs(logs: List<JSONObject>) = logs.forEach { consoleLogs.put(it) }
    fun clearConsoleLogs() { consoleLogs = JSONArray() }
    fun clearUserSteps() { userSteps = JSONArray() }
    fun setAppStatusToForeground() { appStatus = "foreground" }

    /**
     * Leaves the id as it was when no session is running or the session has no id.
     */
    fun updateSessionIdFromLatestSession() {
        InstabugCore.getRunningSession()?.id?.let { sessionId = it }
    }

    /** The items an early crash carries: only what is known before the SDK is built. */
    val earlyStateItems: List<StateItem<*>>
        get() = listOf(
            StateItem("device", device), StateItem("os", os), StateItem("app_version", appVersion),
            StateItem("locale", locale), StateItem("reported_at", reportedAt.takeIf { it != 0L }),
            StateItem("app_status", appStatus), StateItem("application_token", appToken)
        )

    /**
     * Every key a full report carries: the early ones first, then session, user and log data.
     */
    private val items: List<StateItem<*>>
        get() = earlyStateItems + listOf(
            StateItem("session_id", sessionId), StateItem("email", email),
            StateItem("user_attributes", userAttributes), StateItem("user_data", userData),
            StateItem("tags", tags), StateItem("network_log", networkLogs),
            StateItem("instabug_log", instabugLog), StateItem("user_events", userEvents), StateItem("screenshots_analytics", screenShotAnalytics),
            StateItem("visual_user_steps", visualUserSteps),
            StateItem("console_log", consoleLogs.toString()), StateItem("user_steps", userSteps.toString())
        )

    /** The items, with the feature flags as the backend's feature flags mode wants them sent. */
    fun toJson(): String = JSONObject().apply {
        // The flags text is parsed back into an array so it is put as JSON, not as a quoted
        // string; with no flags the list is empty.
        val ff = featureFlags?.let { listOf(StateItem("ff", JSONArray(it))) }.orEmpty()
        // The mode is read on every call rather than kept in the state.
        val mode = FeaturesFlagServiceLocator.featuresFlagsConfigsProvider.mode
        (storedFeatureFlags + EnhancementRequestBodyParams().getModifiedStateItemsList(items + ff, mode))
            .forEach { (k, v) -> if (v != null) put(k, v) }
    }.toString()

    /**
     * Keys absent from the JSON become null, and reported_at becomes 0, which earlyStateItems then
     * drops.
     */
    fun fromJson(json: String) = with(JSONObject(json)) {
        // Null, not a default, for a missing key.
        fun s(key: String) = if (has(key)) optString(key) else null
        device = s("device"); os = s("os"); appVersion = s("app_version"); locale = s("locale")
        reportedAt = optLong("reported_at"); appStatus = s("app_status"); appToken = s("application_token")
        sessionId = s("session_id"); email = s("email"); userAttributes = s("user_attributes")
        userData = s("user_data"); tags = s("tags"); networkLogs = s("network_log")
        instabugLog = s("instabug_log"); userEvents = s("user_events"); screenShotAnalytics = s("screenshots_analytics")
        visualUserSteps = s("visual_user_steps")
        // An absent key gives an empty array, so appendConsoleLogs still works after reading.
        consoleLogs = s("console_log")?.let(::JSONArray) ?: JSONArray()
        userSteps = s("user_steps")?.let(::JSONArray) ?: JSONArray()
        // Kept as raw JSON values; in toJson they are the base map, so an item with the same key
        // replaces them.
        storedFeatureFlags = listOf("ff", "experiments").filter { has(it) }.associateWith { get(it) }
    }

    // Serialized as its JSON: the logs' JSONArrays are not Serializable (snapshots of the state are written to disk).
    private fun writeObject(out: java.io.ObjectOutputStream) = out.writeObject(toJson())
    /**
     * Rebuilds through fromJson, so the flags land in storedFeatureFlags, not in featureFlags.
     */
    private fun readObject(input: java.io.ObjectInputStream) = fromJson(input.readObject() as String)

    /** Builds a state from the device and the SDK's current data. */
    class Builder(private val context: Context) {
        // reportedAt is this call's time in millis, so a built state never has it at 0.
        fun buildEarlyState(): State = State().apply {
            device = "${Build.MANUFACTURER} ${Build.MODEL}"
            os = "OS Level ${Build.VERSION.SDK_INT}"
            appVersion = DeviceStateProvider.getAppVersion(context)
            locale = Locale.getDefault().toString()
            reportedAt = System.currentTimeMillis()
            // Foreground or background as the SDK sees the app at build time.
            appStatus = if (InstabugCore.isAppOnForeground()) "foreground" else "background"
            appToken = SettingsManager.getInstance().appToken
        }

        // Builds on the early state, then adds the session id, the flags and, when asked, the log
        // lines.
        fun build(withStateLogs: Boolean): State = buildEarlyState().also {
            it.updateSessionIdFromLatestSession()
            // A failing read or an empty list leaves featureFlags null, so toJson adds no ff item.
            it.featureFlags = runCatching { FeaturesFlagServiceLocator.featureFlagsManager.getFeatureFlags(1f) }.getOrNull()
                ?.takeIf { flags -> flags.isNotEmpty() }?.let { flags -> JSONArray(flags.map { f -> f.asJsonObject() }).toString() }
            if (withStateLogs) rebuildStateLogs(it)
        }

        // Takes a fresh copy of InstabugLog's kept lines, so calling it again later also picks up
        // lines logged since.
        fun rebuildStateLogs(state: State) {
            state.instabugLog = JSONArray(InstabugLog.getLogs()).toString()
        }
    }

    companion object {
        /**
         * A full state, with the app's kept log lines.
         */
        @JvmStatic
        fun getState(context: Context): State = Builder(context).build(true)

        /**
         * Only the early fields are set; session id, flags and logs stay null.
         */
        @JvmStatic
        fun getNonChangingState(context: Context): State = Builder(context).buildEarlyState()

        /** The state stored as JSON in the file at [uri], or null. */
        @JvmStatic
        fun getState(context: Context, uri: android.net.Uri?): State? =
            uri?.path?.let { java.io.File(it) }?.takeIf { it.exists() }?.let { State().apply { fromJson(it.readText()) } }
    }
}
