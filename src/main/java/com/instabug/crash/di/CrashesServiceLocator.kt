/*
 * Supplies the crash module's shared dependencies from one place. Properties declared with by lazy
 * are built once, on first access, and the same instance goes to every caller. The get functions
 * either build a fresh handler or uploader on each call or pass straight through to
 * CommonsLocator. @JvmStatic on most members lets Java code call them as static members of
 * CrashesServiceLocator.
 */
package com.instabug.crash.di

import com.instabug.anr.AnrPluginDelegate
import com.instabug.bganr.BackgroundAnrPluginDelegate
import com.instabug.commons.IncidentDetectorsListener
import com.instabug.commons.PluginDelegate
import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.diagnostics.DiagnosticsPluginDelegate
import com.instabug.crash.CrashPluginDelegate
import com.instabug.crash.configurations.CrashConfigurationHandlerImpl
import com.instabug.crash.configurations.CrashConfigurationProvider
import com.instabug.crash.configurations.CrashConfigurationProviderImpl
import com.instabug.crash.configurations.NonFatalsConfigurationProvider
import com.instabug.crash.configurations.NonFatalsConfigurationProviderImpl
import com.instabug.crash.configurations.NonFatalsReproConfigurationHandler
import com.instabug.crash.network.CrashMetadataImmediateUploader
import com.instabug.crash.network.CrashMetadataImmediateUploaderImpl
import com.instabug.crash.network.CrashesService
import com.instabug.crash.nonFatals.ignorenonfatalsvalidation.IgnoreNonFatalValidator
import com.instabug.crash.nonFatals.ignorenonfatalsvalidation.IgnoreNonFatalValidatorImp
import com.instabug.crash.settings.CrashSettings
import com.instabug.early_crash.EarlyCrashesPluginDelegate
import com.instabug.fatalhangs.FatalHangsPluginDelegate
import com.instabug.library.Instabug
import com.instabug.library.SpansCacheDirectory
import com.instabug.library.util.threading.PoolProvider
import com.instabug.library.visualusersteps.ReproConfigurationsProvider
import com.instabug.terminations.TerminationsPluginDelegate

object CrashesServiceLocator {
    /**
     * All seven delegates are created together the first time the list is read, and the same
     * instances are returned afterwards.
     */
    @JvmStatic
    val pluginDelegates: List<PluginDelegate> by lazy {
        listOf(
            CrashPluginDelegate(),
            EarlyCrashesPluginDelegate(),
            AnrPluginDelegate(),
            FatalHangsPluginDelegate(),
            TerminationsPluginDelegate(),
            BackgroundAnrPluginDelegate(),
            DiagnosticsPluginDelegate()
        )
    }

    @JvmStatic
    val crashConfigurationProvider: CrashConfigurationProvider by lazy {
        CrashConfigurationProviderImpl()
    }

    @JvmStatic
    val nonFatalsConfigurationsProvider: NonFatalsConfigurationProvider by lazy {
        NonFatalsConfigurationProviderImpl()
    }

    val nonFatalsReproConfigurationsHandler: NonFatalsReproConfigurationHandler by lazy {
        NonFatalsReproConfigurationHandler()
    }

    /**
     * Set eagerly to the IgnoreNonFatalValidatorImp object rather than lazily, and internal, so
     * only this module can read it.
     */
    @JvmStatic
    internal val ignoreNonFatalValidator: IgnoreNonFatalValidator = IgnoreNonFatalValidatorImp


    /**
     * Unlike the lazy properties, each call returns a new CrashConfigurationHandlerImpl.
     */
    @JvmStatic
    fun getCrashConfigurationHandler(): ConfigurationsHandler {
        return CrashConfigurationHandlerImpl()
    }

    /**
     * Hands back the detectors listeners registry held by CommonsLocator as the crash module's
     * incident listener.
     */
    @JvmStatic
    fun getCrashDetectorListener(): IncidentDetectorsListener {
        return CommonsLocator.detectorsListenersRegistry
    }

    /**
     * Returns null when Instabug.getApplicationContext() gives no context. Otherwise each call
     * builds a new uploader on the networking single-thread executor obtained under the "CRASH"
     * name, using the CrashesService and CrashSettings instances.
     */
    @JvmStatic
    fun getImmediateCrashMetadataUploader(): CrashMetadataImmediateUploader? {
        return Instabug.getApplicationContext()?.let {
            CrashMetadataImmediateUploaderImpl(
                executorService = PoolProvider.getNetworkingSingleThreadExecutorService("CRASH"),
                context = it,
                crashService = CrashesService.getInstance(),
                crashSettings = CrashSettings.getInstance()
            )
        }
    }

    /**
     * Pass-through to CommonsLocator, as is the screenshots cache directory getter below.
     */
    @JvmStatic
    fun getReproConfigurationsProvider(): ReproConfigurationsProvider = CommonsLocator.getConfigurationsProvider()

    @JvmStatic
    fun getReproScreenshotsCacheDir(): SpansCacheDirectory = CommonsLocator.getReproScreenshotsCacheDir()
}
