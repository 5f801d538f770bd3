/*
 * Runs fatal-hang detection on a background thread only while the feature is enabled and at least
 * one activity is started, caching each reported hang and then syncing cached hangs. Plugin
 * lifecycle calls and core events drive it. Feature and repro-state updates pass through the
 * configuration handler, and then the repro proxy is re-evaluated against the provider. The
 * detector thread field is shared state guarded by the synchronized start and stop methods, and
 * syncing is serialized by a lock on the class name.
 */
package com.instabug.fatalhangs

import android.content.Context
import com.instabug.commons.PluginDelegate
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.logging.logVerbose
import com.instabug.fatalhangs.di.FatalHangsServiceLocator
import com.instabug.fatalhangs.model.FatalHang
import com.instabug.library.Instabug
import com.instabug.library.ReproConfigurations
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.threading.PoolProvider

class FatalHangsPluginDelegate : PluginDelegate {

    /**
     * Null when no detector is running; start checks it so a second thread is never launched while
     * one is set.
     */
    private var fatalHangDetectorThread: Thread? = null

    private val configurationHandler by lazy {
        FatalHangsServiceLocator.fatalHangsConfigurationHandler
    }

    private val configurationProvider by lazy {
        FatalHangsServiceLocator.fatalHangsConfigurationProvider
    }

    /**
     * Called from the detector for each hang it reports; the hang is inserted first so the sync
     * that follows can include it.
     */
    private val onFatalHangDetectedCallback: (FatalHang) -> Unit = { fatalHang ->
        FatalHangsServiceLocator.getFatalHangsCacheManager()
            .insert(fatalHang, Instabug.getApplicationContext())
        syncFatalHangs()
    }

    private val reproProxy by lazy { CommonsLocator.getReproProxy() }

    /**
     * Migrates stored configuration before evaluating repro, so the proxy reads the migrated
     * values.
     */
    override fun init(context: Context) {
        configurationHandler.migrateCurrentConfiguration()
        reproProxy.evaluate(configurationProvider)
    }

    override fun start(context: Context) {
        // Runs on an IO task, applying saved repro modes and then uploading hangs cached earlier;
        // detection itself starts only through wake or a features event.
        PoolProvider.postIOTaskWithCheck {
            val reproConfigurations: ReproConfigurations? = SettingsManager.getInstance()?.reproConfigurations
            reproConfigurations?.let {
                handleReproStateConfigurations(it.modesMap)
            }
            syncFatalHangs()
        }
    }

    override fun stop() {
        stopFatalHangsDetection()
    }

    override fun sleep() {
        stopFatalHangsDetection()
    }

    override fun wake() {
        startFatalHangsDetectionIfPossible()
    }

    override fun handleSDKCoreEvent(sdkCoreEvent: IBGSdkCoreEvent) {
        when (sdkCoreEvent) {
            IBGSdkCoreEvent.NetworkActivated -> {
                logVerbose("Fatal hangs received network activated event")
                handleNetworkActivated()
            }
            is IBGSdkCoreEvent.ReproState -> {
                handleReproStateConfigurations(sdkCoreEvent.modesMap)
            }
            is IBGSdkCoreEvent.FeaturesFetched -> {
                handleFeaturesFetched(sdkCoreEvent.response)
            }
            is IBGSdkCoreEvent.Features -> {
                handleFatalHangsStateChanged()
            }

            else -> Unit
        }
    }

    private fun handleFeaturesFetched(featuresResponse: String) {
        configurationHandler.handleConfiguration(featuresResponse)
        handleFatalHangsStateChanged()
    }

    private fun handleFatalHangsStateChanged() {
        // take care of repro steps first
        reproProxy.evaluate(configurationProvider)

        // When disabled, the running detector is interrupted and cached hangs are deleted, so
        // nothing from before is synced later.
        if (configurationProvider.isFatalHangsEnabled) {
            startFatalHangsDetectionIfPossible()
        } else {
            stopFatalHangsDetection()
            clearCachedFatalHangs()
        }
    }

    private fun clearCachedFatalHangs() {
        // If getIOExecutor returns null, the delete does not run and cached hangs stay in place.
        FatalHangsServiceLocator.getIOExecutor()?.execute {
            FatalHangsServiceLocator.getFatalHangsCacheManager()
                .deleteAll(FatalHangsServiceLocator.getContext())
        }
    }

    private fun handleReproStateConfigurations(modesMap: Map<Int, Int>) {
        configurationHandler.handle(modesMap)
        reproProxy.evaluate(configurationProvider)
    }

    @Synchronized
    private fun startFatalHangsDetectionIfPossible() {
        // All three checks must pass; for example, with the feature on but zero started
        // activities, no thread starts until a later wake or features event.
        if (configurationProvider.isFatalHangsEnabled
            && fatalHangDetectorThread == null
            && hasStartedActivities()
        ) {
            fatalHangDetectorThread = FatalHangsServiceLocator
                .getFatalHangDetectorThread(onFatalHangDetectedCallback)
                .apply { start() }
        }
    }

    @Synchronized
    private fun stopFatalHangsDetection() {
        // Interrupts without joining, so the old thread may still be finishing after the field is
        // cleared.
        fatalHangDetectorThread?.interrupt()
        fatalHangDetectorThread = null
    }

    private fun syncFatalHangs() {
        // The lock is the class name string, so syncs from the start task, the detector callback
        // and network activation run one at a time.
        synchronized(FatalHangsPluginDelegate::class.java.name) {
            FatalHangsServiceLocator.fatalHangsSyncManager.syncFatalHangs()
        }
    }

    private fun handleNetworkActivated() {
        if (configurationProvider.isFatalHangsEnabled) {
            syncFatalHangs()
        }
    }

    private fun hasStartedActivities() = InstabugCore.getStartedActivitiesCount() > 0
}
