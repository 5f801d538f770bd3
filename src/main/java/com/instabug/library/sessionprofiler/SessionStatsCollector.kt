/*
 * Samples device state for session profiling: battery level and charging, active network type and
 * carrier, memory, storage on the external cache volume, and screen orientation. Each system
 * service and the cache directory is resolved lazily from the application context, and each
 * resolver throws NullContextException when that context is missing. Most getters return snapshots
 * filled with -1 when a reading is unavailable. getBatteryState and getScreenOrientation pass
 * NullContextException to the caller instead of falling back.
 */
package com.instabug.library.sessionprofiler

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.BatteryManager
import android.os.Build
import android.telephony.TelephonyManager
import com.instabug.library.BuildFieldsProvider
import com.instabug.library.Instabug
import com.instabug.library.sessionprofiler.model.timeline.BatteryState
import com.instabug.library.sessionprofiler.model.timeline.NetworkState
import com.instabug.library.sessionprofiler.model.timeline.ScreenOrientation
import com.instabug.library.sessionprofiler.model.timeline.UsageSnapshot
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.nullRetryLazy
import com.instabug.library.util.weakRetryLazy
import java.io.File

internal class SessionStatsCollector {

    private val applicationContext = nullRetryLazy { Instabug.getApplicationContext() }

    /**
     * The safe cast yields null rather than failing if the returned service is not an
     * ActivityManager, and getMemoryUsage then falls back to -1 values.
     */
    private val activityManager = weakRetryLazy {
        (getContext() ?: throw NullContextException())
            .getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    }

    private val externalCacheDir = weakRetryLazy {
        (getContext() ?: throw NullContextException()).externalCacheDir
    }

    private val connectivityManager = weakRetryLazy {
        (getContext() ?: throw NullContextException()).getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager
    }
    private val telephonyManager = weakRetryLazy {
        (getContext() ?: throw NullContextException())
            .getSystemService(Context.TELEPHONY_SERVICE)
                as? TelephonyManager
    }

    private fun getContext() = applicationContext.value

    fun getBatteryState(): BatteryState {
        try {
            val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            val context = getContext() ?: throw NullContextException()

            // Passing a null receiver registers nothing and just returns the current sticky
            // ACTION_BATTERY_CHANGED intent, or null if none exists.
            val batteryStatus: Intent? = context.registerReceiver(null, filter)

            if (batteryStatus != null) {
                return BatteryState(
                    getBatteryLevel(batteryStatus),
                    isCharging(batteryStatus)
                )
            } else {
                InstabugSDKLogger.d(
                    "IBG-Core",
                    "Couldn't obtain battery status"
                )
            }
        } catch (exception: NullContextException) {
            // Rethrown explicitly so that the generic catch below cannot turn a missing context
            // into the fallback state.
            throw exception
        } catch (exception: Exception) {
            InstabugSDKLogger.e(
                "IBG-Core",
                "Got error while obtaining battery status",
                exception
            )
        }

        // Fallback when no battery intent was returned or reading it failed: level -1 and charging
        // reported as true.
        return BatteryState(-1f, true)
    }

    fun getNetworkState(): NetworkState {
        val networkState = NetworkState()

        // Default value, kept when there is no connectivity manager, no active network, or an
        // unrecognised transport.
        networkState.setConnectionType("no_connection")
        addNetworkState(networkState)

        return networkState
    }

    fun getMemoryUsage(): UsageSnapshot {
        val snapshot = getActivityManager()?.let { activityManager ->
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            val total = memoryInfo.totalMem
            // For example, a totalMem of 4,294,967,296 and an availMem of 1,073,741,824 give
            // 3,221,225,472 bytes used, reported as 3072 MB used of 4096 MB.
            val used = total - memoryInfo.availMem

            UsageSnapshot(used.toMegabytes(), total.toMegabytes())
        }

        return snapshot ?: UsageSnapshot(-1, -1)
    }

    @Throws(NullContextException::class)
    fun getScreenOrientation(): ScreenOrientation {
        val context = getContext() ?: throw NullContextException()
        val configuration = context.resources.configuration
        val orientation = configuration.orientation

        // takeIf is used only as a condition here. Every orientation other than landscape,
        // including undefined, maps to portrait.
        return context.takeIf { orientation == Configuration.ORIENTATION_LANDSCAPE }
            ?.let { ScreenOrientation.forLandscape() }
            ?: ScreenOrientation.forPortrait()
    }

    fun getStorageUsage(): UsageSnapshot {
        val total = getExternalCacheDir()?.takeIf(File::exists)?.let { cacheDir ->
            val used = cacheDir.totalSpace - cacheDir.freeSpace
            UsageSnapshot(used.toMegabytes())
        }

        return total ?: UsageSnapshot(-1)
    }

    private fun getActivityManager() = activityManager.value

    private fun getNetworkOperatorName(): String {
        // Any exception, such as a denied permission, as well as a null manager or a null name,
        // ends in "unknown".
        return runCatching {
            getTelephonyManager()?.networkOperatorName
        }.getOrNull() ?: "unknown"
    }

    private fun getConnectivityManager(): ConnectivityManager? {
        return connectivityManager.value
    }

    private fun getExternalCacheDir(): File? {
        return externalCacheDir.value
    }

    /**
     * Get the TelephonyManager system service
     */
    private fun getTelephonyManager(): TelephonyManager? {
        return telephonyManager.value
    }

    /**
     * To check if the device is currently charging
     *
     * @return true if charging or full (or on error), false otherwise
     */
    private fun isCharging(batteryStatus: Intent): Boolean {
        return try {
            val status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            // A full battery counts as charging. Any other status, including a missing extra read
            // as -1, counts as not charging.
            val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL
            isCharging
        } catch (e: Exception) {
            InstabugSDKLogger.e(
                "IBG-Core",
                "Got error while obtaining battery state",
                e
            )
            true
        }
    }

    /**
     * @param batteryStatus the battery status
     * a percentage of current battery level
     * @return valid float when valid values in intent
     * otherwise return -1
     */
    private fun getBatteryLevel(batteryStatus: Intent): Float {
        return try {
            // For example, level 45 with scale 50 gives 0.9, which becomes 90 after toPercent.
            val level: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            (level / scale.toFloat()).toPercent()
        } catch (e: Exception) {
            InstabugSDKLogger.e(
                "IBG-Core",
                "Got error while obtaining battery level",
                e
            )
            -1f
        }
    }

    @Suppress("DEPRECATION")
    private fun addLegacyNetworkState(
        connectivityManager: ConnectivityManager,
        networkState: NetworkState,
    ) {
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        if (activeNetwork != null) {
            val networkType: Int = activeNetwork.type

            // For mobile networks, the carrier is also recorded and the subtype name is reported
            // as the connection type. Types other than WiFi and mobile are reported as
            // no_connection.
            val stringType = when (networkType) {
                ConnectivityManager.TYPE_WIFI -> "WiFi"
                ConnectivityManager.TYPE_MOBILE -> {
                    networkState.setCarrier(getNetworkOperatorName())
                    activeNetwork.subtypeName
                }

                else -> "no_connection"
            }
            networkState.setConnectionType(stringType)
        }
    }

    private fun addNetworkState(networkState: NetworkState) {
        getConnectivityManager()?.let { connectivityManager ->
            if (BuildFieldsProvider.provideBuildVersion() >= Build.VERSION_CODES.Q) {
                addModernNetworkState(connectivityManager, networkState)
            } else {
                addLegacyNetworkState(connectivityManager, networkState)
            }
        }
    }

    private fun addModernNetworkState(
        connectivityManager: ConnectivityManager,
        networkState: NetworkState,
    ) {
        // When there is no active network, the capabilities are null and the default no_connection
        // stays. Unlike the legacy path, this path never sets a carrier.
        connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?.let { network ->
                networkState.setConnectionType(
                    when {
                        // Cellular is checked first, so a network that reports both transports is
                        // labelled Cellular.
                        network.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
                        network.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"

                        else -> "no_connection"
                    }
                )
            }
    }

    companion object UnitConverter {
        /**
         * Convert to MB using 2^20 Bytes = 1 MB
         */
        private fun Long.toMegabytes(): Long = this / (1 shl 20)

        /**
         * Turns a 0–1 fraction into a percentage, for example 0.9 into 90.
         */
        private fun Float.toPercent(): Float = this * 100
    }

    /**
     * Signals that the application context could not be obtained, so no service or reading is
     * available.
     */
    class NullContextException : Exception()
}
