/*
 * Wires together the early-crash objects: configuration persistence, provider and handler, the
 * report cache, the uploaders and the uploader jobs. The cache handler, configuration provider and
 * configuration handler are lazy singletons. The uploaders, mapper and jobs are getters or
 * functions that build new objects on every call, but they all share the one cache handler. Remote
 * configuration flows from the handler through the provider into persistence, and the provider
 * reads it back from there.
 */
package com.instabug.early_crash.di

import android.app.Application
import android.content.Context
import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.di.CommonsLocator
import com.instabug.crash.di.CrashesServiceLocator
import com.instabug.crash.settings.CrashSettings
import com.instabug.early_crash.caching.EarlyCrashCacheHandler
import com.instabug.early_crash.caching.IEarlyCrashCacheHandler
import com.instabug.early_crash.caching.ReportsDirectory
import com.instabug.early_crash.configurations.EarlyCrashesConfigHandler
import com.instabug.early_crash.configurations.EarlyCrashesConfigPersistence
import com.instabug.early_crash.configurations.EarlyCrashesConfigProvider
import com.instabug.early_crash.configurations.IEarlyCrashesConfigProvider
import com.instabug.early_crash.model.EarlyCrash
import com.instabug.early_crash.model.EarlyCrashToJsonMapper
import com.instabug.early_crash.model.EarlyCrashToMetadataMapper
import com.instabug.early_crash.network.ASynchronousSingleEarlyCrashUploader
import com.instabug.early_crash.network.AppStartupEarlyCrashUploaderJob
import com.instabug.early_crash.network.EarlyCrashRequestFactory
import com.instabug.early_crash.network.IEarlyCrashUploaderJob
import com.instabug.early_crash.network.NormalEarlyCrashUploaderJob
import com.instabug.early_crash.network.SingleEarlyCrashUploader
import com.instabug.early_crash.network.SynchronousSingleEarlyCrashUploader
import com.instabug.library.Instabug
import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.internal.contentprovider.InstabugApplicationProvider
import com.instabug.library.internal.storage.AttachmentManager
import com.instabug.library.map.Mapper
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.networkv2.request.Request
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.threading.PoolProvider
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

internal object EarlyCrashesServiceLocator {

    val cacheHandler: IEarlyCrashCacheHandler by lazy {
        // Built once, on first access. It receives function references instead of a context or
        // directory value.
        EarlyCrashCacheHandler(
            ReportsDirectory.Factory(
                Instabug::getApplicationContext,
                AttachmentManager::getAttachmentInternalDirectory
            )
        )
    }

    val configurationsProvider: IEarlyCrashesConfigProvider by lazy {
        // The application context is read only once, on first access. If it is null, persistence
        // reports the feature as unavailable and quietly drops writes for the life of the process.
        EarlyCrashesConfigProvider(
            EarlyCrashesConfigPersistence(Instabug.getApplicationContext()),
            CrashesServiceLocator.crashConfigurationProvider
        )
    }

    val configurationsHandler: ConfigurationsHandler by lazy {
        // Wraps the same provider instance, so a handled configuration is visible to every caller
        // of configurationsProvider.
        EarlyCrashesConfigHandler(configurationsProvider)
    }

    private fun getNetworkExecutorService(): ExecutorService =
        PoolProvider.getNetworkingSingleThreadExecutorService("CRASH")

    private fun getRequestFactory(): ParameterizedFactory<Request?, JSONObject> = EarlyCrashRequestFactory(
        SettingsManager.getInstance()
    )

    /**
     * Each call builds a new synchronous uploader with its own NetworkManager and request factory.
     */
    private fun getSingleCrashUploader(): SingleEarlyCrashUploader<Runnable?> = SynchronousSingleEarlyCrashUploader(
        cacheHandler,
        getRequestFactory(),
        NetworkManager(),
        CrashSettings.getInstance()
    )

    /**
     * A getter rather than a stored value, so every read wraps a freshly built synchronous
     * uploader.
     */
    val asynchronousSingleCrashUploader: SingleEarlyCrashUploader<Future<Runnable?>> get() =
        ASynchronousSingleEarlyCrashUploader(
            getSingleCrashUploader(),
            getNetworkExecutorService()
        )

    val earlyCrashToJsonMapper: Mapper<EarlyCrash, JSONObject> get() = EarlyCrashToJsonMapper()

    /**
     * Each access creates a new job. Unlike the startup job, it also gets a metadata mapper and
     * the crash-metadata callback.
     */
    val normalEarlyCrashUploaderJob: IEarlyCrashUploaderJob get() = NormalEarlyCrashUploaderJob(
        cacheHandler,
        getSingleCrashUploader(),
        getNetworkExecutorService(),
        EarlyCrashToMetadataMapper(),
        CommonsLocator.getCrashMetadataCallback()
    )

    /**
     * Differs from the normal job by taking a fixed count in place of the metadata mapper and
     * callback.
     */
    fun getStartupEarlyCrashUploaderJob(): IEarlyCrashUploaderJob =
        AppStartupEarlyCrashUploaderJob(
            cacheHandler,
            getSingleCrashUploader(),
            getNetworkExecutorService(),
            3
        )

    fun setEarlyContext(context: Context) {
        val appContext = context.applicationContext
        // Contexts whose application context is not an Application are ignored without any error.
        if (appContext is Application) {
            InstabugApplicationProvider.init(appContext)
        }
    }
}
