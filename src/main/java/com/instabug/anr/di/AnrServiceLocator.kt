/*
 * Gives the ANR module its shared dependencies: one configuration handler and one configuration
 * provider, each built lazily on first access, while the detector listener and screenshot cache
 * directory come from CommonsLocator. The repro configurations getter returns that same provider
 * instance. Each call to getEarlyAnrMigrator builds a new migrator around the shared provider.
 */
package com.instabug.anr.di

import com.instabug.anr.configuration.AnrConfigurationHandlerImpl
import com.instabug.anr.configuration.AnrConfigurationProvider
import com.instabug.anr.configuration.AnrConfigurationProviderImpl
import com.instabug.anr.early_anr.EarlyAnrMigrator
import com.instabug.anr.early_anr.IEarlyAnrMigrator
import com.instabug.commons.DefaultOSExitInfoExtractor
import com.instabug.commons.IncidentDetectorsListener
import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.di.CommonsLocator
import com.instabug.library.SpansCacheDirectory
import com.instabug.library.visualusersteps.ReproConfigurationsProvider

import kotlin.jvm.JvmStatic

object AnrServiceLocator {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads still get a single
     * instance.
     */
    val anrConfigurationHandler: ConfigurationsHandler by lazy {
        AnrConfigurationHandlerImpl()
    }

    @JvmStatic
    val anrConfigurationProvider: AnrConfigurationProvider by lazy {
        AnrConfigurationProviderImpl()
    }

    @JvmStatic
    fun getAnrDetectorListener(): IncidentDetectorsListener {
        return CommonsLocator.getDetectorsListenersRegistry()
    }

    @JvmStatic
    fun getReproConfigurationsProvider(): ReproConfigurationsProvider {
        // The same provider object is returned, so it must implement ReproConfigurationsProvider
        // as well.
        return anrConfigurationProvider
    }

    @JvmStatic
    fun getReproScreenshotsCacheDir(): SpansCacheDirectory {
        return CommonsLocator.getReproScreenshotsCacheDir()
    }

    fun getEarlyAnrMigrator(): IEarlyAnrMigrator {
        // A new DefaultOSExitInfoExtractor is created on every call; only the provider is shared.
        return EarlyAnrMigrator(
            anrConfigurationProvider,
            DefaultOSExitInfoExtractor()
        )
    }
}
