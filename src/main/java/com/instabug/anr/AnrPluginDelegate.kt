/*
 * Runs watchdog-thread ANR detection and schedules upload of stored ANR reports, driven by SDK
 * core events and plugin lifecycle calls. Features responses and repro-state maps go to the
 * configuration handler first. The repro proxy is then re-evaluated, and the detector thread is
 * started or torn down. The detector thread is the shared state, and the methods that create or
 * clear it are synchronized because IO tasks and lifecycle callbacks can reach them concurrently.
 * With ANR v2 active (Android R or later and the flag on), the lifecycle calls return early and
 * the state handler stops any running thread.
 */
package com.instabug.anr

import android.content.Context
import android.os.Build
import com.instabug.anr.cache.AnrReportsDbHelper
import com.instabug.anr.di.AnrServiceLocator
import com.instabug.anr.model.Anr
import com.instabug.anr.network.InstabugAnrUploaderJob
import com.instabug.commons.PluginDelegate
import com.instabug.commons.di.CommonsLocator
import com.instabug.crash.utils.CrashCleanupUtils
import com.instabug.library.Instabug
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.AppUtils
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.threading.PoolProvider
import com.instabug.library.visualusersteps.ReproCapturingProxy

class AnrPluginDelegate : PluginDelegate, AnrListener {

    private var context: Context? = null
    private var anrDetectorThread: InstabugAnrDetectorThread? = null

    private val anrConfigurationHandler by lazy {
        AnrServiceLocator.anrConfigurationHandler
    }

    private val anrConfigurationProvider by lazy {
        AnrServiceLocator.anrConfigurationProvider
    }

    private val reproProxy: ReproCapturingProxy by lazy {
        CommonsLocator.getReproProxy()
    }

    private fun anrV2Enabled() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
        anrConfigurationProvider.isAnrV2Enabled()

    /**
     * The null check stops a second detector thread from being created while one is still
     * referenced. Detection also needs ANR to be enabled and the app to be in the foreground.
     */
    private fun canStartAnrDetection(): Boolean {
        return anrDetectorThread == null &&
            isAnrEnabled() &&
            AppUtils.isAppForeground(Instabug.getApplicationContext())
    }

    /**
     * This can run on an IO thread from a features event while wake, sleep or stop run elsewhere.
     * Example: with v2 enabled, the thread is interrupted and cleared even if ANR is otherwise
     * enabled. With v2 off and ANR enabled, a start is attempted.
     */
    @Synchronized
    private fun handleAnrStateChanged() {
        reproProxy.evaluate(anrConfigurationProvider)
        when (anrV2Enabled() || !isAnrEnabled()) {
            true -> {
                anrDetectorThread?.interrupt()
                anrDetectorThread = null
            }

            false -> {
                startAnrDetectionIfPossible()
            }
        }
    }

    /**
     * Applying the configuration and re-evaluating state in the same IO task ensures
     * handleAnrStateChanged reads the freshly stored flags.
     */
    private fun handleFeaturesFetched(featuresResponse: String) {
        PoolProvider.postIOTask {
            anrConfigurationHandler.handleConfiguration(featuresResponse)
            handleAnrStateChanged()
        }
    }

    private fun handleReproStateConfigurations(modesMap: Map<Int, Int>) {
        anrConfigurationHandler.handle(modesMap)
        reproProxy.evaluate(anrConfigurationProvider)
    }

    private fun isAnrEnabled(): Boolean = anrConfigurationProvider.isAnrEnabled

    /**
     * When the SDK is disabled, no thread is created and the field stays null, so a later wake or
     * features event can try again.
     */
    private fun startAnrDetection() {
        if (Instabug.isEnabled()) {
            anrDetectorThread = InstabugAnrDetectorThread(
                this,
                Anr.Factory(),
                ProcessStateHelper(),
            )
            anrDetectorThread?.start()
        }
    }

    @Synchronized
    private fun startAnrDetectionIfPossible() {
        if (canStartAnrDetection()) {
            startAnrDetection()
        }
    }

    /**
     * Stale ANR state files are cleaned whenever ANR is enabled, even if the database is empty.
     * The upload job starts only when at least one report is stored.
     */
    private fun startAnrsUploaderService() {
        if (!anrConfigurationProvider.isAnrEnabled) return
        CrashCleanupUtils.cleanStaleANRStateFiles()
        if (AnrReportsDbHelper.getAnrsCount() <= 0) return
        InstabugAnrUploaderJob.getInstance().start()
    }

    override fun handleSDKCoreEvent(sdkCoreEvent: IBGSdkCoreEvent) {
        when (sdkCoreEvent) {
            IBGSdkCoreEvent.NetworkActivated -> {
                PoolProvider.postIOTask(::startAnrsUploaderService)
            }
            is IBGSdkCoreEvent.FeaturesFetched -> {
                handleFeaturesFetched(sdkCoreEvent.response)
            }
            is IBGSdkCoreEvent.Features -> {
                handleAnrStateChanged()
            }
            is IBGSdkCoreEvent.ReproState -> {
                handleReproStateConfigurations(sdkCoreEvent.modesMap)
            }

            else -> Unit
        }
    }

    /**
     * Only stores the context, evaluates repro and migrates the saved configuration. Detection is
     * not started here.
     */
    override fun init(context: Context) {
        this@AnrPluginDelegate.context = context
        reproProxy.evaluate(anrConfigurationProvider)
        anrConfigurationHandler.migrateCurrentConfiguration()
    }

    /**
     * Invoked through the listener passed to the detector thread in startAnrDetection. The report
     * is only persisted here. Upload happens later through startAnrsUploaderService.
     */
    override fun onAnrDetected(anr: Anr) {
        anr.anrState = 1
        AnrReportsDbHelper.insert(anr)
    }

    @Synchronized
    override fun sleep() {
        if (anrV2Enabled()) return
        anrDetectorThread?.interrupt()
        anrDetectorThread = null
    }

    /**
     * Does not launch detection itself. It reapplies saved repro configurations on an IO thread,
     * and detection begins through wake or a features event.
     */
    override fun start(context: Context) {
        if (anrV2Enabled()) return
        PoolProvider.postIOTask {
            SettingsManager.getInstance()?.reproConfigurations?.let { reproConfig ->
                handleReproStateConfigurations(reproConfig.modesMap)
            }
        }
    }

    @Synchronized
    override fun stop() {
        if (anrV2Enabled()) return
        anrDetectorThread?.interrupt()
        anrDetectorThread = null
    }

    /**
     * Logging comes before the v2 check, so the call is logged even when it does nothing. Upload
     * is posted to IO, while the detection attempt runs on the calling thread.
     */
    override fun wake() {
        InstabugSDKLogger.d("IBG-CR", "Waking ANR plugin delegate")
        if (anrV2Enabled()) return
        PoolProvider.postIOTask(::startAnrsUploaderService)
        startAnrDetectionIfPossible()
    }
}
