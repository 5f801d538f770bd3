/*
 * Wires the background ANR components to shared services from the core, commons, crash and ANR
 * locators. The cache directory, configuration handler and configuration provider are built lazily
 * once and then shared. The other properties delegate or construct on each access, so the migrator
 * and exit-info extractor are new instances every time.
 */
package com.instabug.bganr

import android.content.Context
import com.instabug.anr.configuration.AnrConfigurationProvider
import com.instabug.anr.di.AnrServiceLocator
import com.instabug.anr.network.InstabugAnrUploaderJob
import com.instabug.commons.DefaultOSExitInfoExtractor
import com.instabug.commons.OSExitInfoExtractor
import com.instabug.commons.caching.FileCacheDirectory
import com.instabug.commons.caching.SessionCacheDirectory
import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.session.SessionLinker
import com.instabug.commons.snapshot.CaptorsRegistry
import com.instabug.crash.configurations.CrashConfigurationProvider
import com.instabug.crash.di.CrashesServiceLocator
import com.instabug.library.Instabug
import com.instabug.library.InstabugNetworkJob
import com.instabug.library.WatchableSpansCacheDirectory
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.logscollection.DataWatcher

internal object BackgroundAnrLocator {

    /**
     * Read from Instabug on every access and may be null.
     */
    val appCtx: Context?
        get() = Instabug.getApplicationContext()

    /**
     * crashesCacheDir is read only on first access; the built object still tracks the current
     * session on its own.
     */
    val backgroundAnrCacheDir: FileCacheDirectory by lazy {
        BackgroundAnrCacheDir(
            parentDir = crashesCacheDir
        )
    }

    val crashesCacheDir: SessionCacheDirectory
        get() = CommonsLocator.getCrashesCacheDir()

    val reproScreenshotsCacheDir: WatchableSpansCacheDirectory
        get() = CoreServiceLocator.getReproScreenshotsCacheDir()

    /**
     * Uses the same lazy configurationsProvider instance, so values the handler writes are seen by
     * every reader of that provider.
     */
    val configurationsHandler: ConfigurationsHandler by lazy {
        BackgroundAnrConfigurationsHandler(configurationsProvider)
    }

    val configurationsProvider: IBackgroundAnrConfigurationsProvider by lazy {
        BackgroundAnrConfigurationsProvider(
            crashesConfigurationsProvider = crashConfigurationsProvider,
            anrConfigurationsProvider = anrConfigurationsProvider
        )
    }

    val crashConfigurationsProvider: CrashConfigurationProvider
        get() = CrashesServiceLocator.crashConfigurationProvider

    val anrConfigurationsProvider: AnrConfigurationProvider
        get() = AnrServiceLocator.anrConfigurationProvider

    val captorsRegistry: CaptorsRegistry
        get() = CommonsLocator.getCaptorsRegistry()

    /**
     * Each access builds a new migrator from the current cache directories, a new exit-info
     * extractor and the shared provider.
     */
    val migrator: IBackgroundAnrMigrator
        get() = BackgroundAnrMigrator(
            crashesCacheDir,
            exitInfoExtractor,
            reproScreenshotsCacheDir,
            configurationsProvider
        )

    val exitInfoExtractor: OSExitInfoExtractor
        get() = DefaultOSExitInfoExtractor()

    val sessionLinker: SessionLinker
        get() = CommonsLocator.getSessionLinker()

    /**
     * Returns whatever instance the uploader job's getInstance gives, not one held here.
     */
    val syncJob: InstabugNetworkJob
        get() = InstabugAnrUploaderJob.getInstance()

    val hubDataWatcher: DataWatcher
        get() = CoreServiceLocator.getHubDataWatcher()
}
