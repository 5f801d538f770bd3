/*
 * Wires the terminations feature. The cache directory, configuration provider and handler, caching
 * manager and sync manager are lazy singletons shared by every caller. The exit-info extractor and
 * the migrator are created anew on each access. The sync manager and every migrator share the one
 * caching manager, so inserted and uploaded terminations go through the same table and limit.
 */
package com.instabug.terminations.di

import android.content.Context
import com.instabug.commons.DefaultOSExitInfoExtractor
import com.instabug.commons.IncidentDetectorsListenersRegistry
import com.instabug.commons.OSExitInfoExtractor
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.snapshot.CaptorsRegistry
import com.instabug.library.Instabug
import com.instabug.library.util.threading.PoolProvider
import com.instabug.terminations.DefaultTerminationMigrator
import com.instabug.terminations.DefaultTerminationsValidator
import com.instabug.terminations.TerminationMigrator
import com.instabug.terminations.cache.TerminationsCacheDir
import com.instabug.terminations.cache.TerminationsCachingManager
import com.instabug.terminations.configuration.TerminationsConfigurationHandler
import com.instabug.terminations.configuration.TerminationsConfigurationProvider
import com.instabug.terminations.configuration.TerminationsConfigurationProviderImpl
import com.instabug.terminations.sync.TerminationsSyncManager
import java.util.concurrent.ScheduledExecutorService

internal object ServiceLocator {
    /**
     * This throws IllegalArgumentException with this message when there is no application context.
     * Holders of ::appCtx defer that failure until they call it.
     */
    val appCtx: Context get() = requireNotNull(Instabug.getApplicationContext()) { "The SDK has no application context" }

    private val cacheDir by lazy { TerminationsCacheDir(::appCtx) }
    fun getTerminationsCacheDir(): TerminationsCacheDir = cacheDir

    fun getCoreScheduler(): ScheduledExecutorService = PoolProvider.getInstance().scheduledExecutor

    fun getDetectorsListenersRegistry(): IncidentDetectorsListenersRegistry = CommonsLocator.getDetectorsListenersRegistry()

    fun getCaptorsRegistry(): CaptorsRegistry = CommonsLocator.getCaptorsRegistry()

    // Callers use both the property and the getter spelling.
    @get:JvmName("terminationsConfigurationProviderValue")
    val terminationsConfigurationProvider: TerminationsConfigurationProvider by lazy { TerminationsConfigurationProviderImpl() }
    fun getTerminationsConfigurationProvider() = terminationsConfigurationProvider

    val configurationsHandler by lazy { TerminationsConfigurationHandler() }

    val cachingManager by lazy { TerminationsCachingManager() }

    val syncManager by lazy { TerminationsSyncManager(cachingManager) }

    val exitInfoExtractor: OSExitInfoExtractor get() = DefaultOSExitInfoExtractor()

    /**
     * The migrator receives ::appCtx rather than a context, so a missing context fails only when
     * it is invoked, inside its runCatching, where it yields a failed result.
     */
    fun getMigrator(): TerminationMigrator = DefaultTerminationMigrator(
        ::appCtx, cacheDir, DefaultTerminationsValidator.Factory(terminationsConfigurationProvider),
        exitInfoExtractor, cachingManager
    )
}
