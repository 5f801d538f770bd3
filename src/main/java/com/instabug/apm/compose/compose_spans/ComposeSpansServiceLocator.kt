/*
 * Builds the Compose spans feature's objects and wires them to dependencies taken from the shared
 * APM ServiceLocator. The configuration provider and the manager are cached in volatile fields and
 * created lazily under the shared service-locator lock, with the field checked again inside the
 * lock. The handler is held only through a weak reference, so it can be rebuilt after it is
 * collected. A getter returns null when a dependency it needs (preference factories, database
 * manager, session handlers) is missing, and nothing is cached in that case. The cache handler,
 * repository, mappers, fillers and executor are created anew on every call.
 */
package com.instabug.apm.compose.compose_spans

import android.content.ContentValues
import android.database.Cursor

import com.instabug.apm.common.concurrent.OrderedExecutor
import com.instabug.apm.compose.ComposeEventListener
import com.instabug.apm.compose.compose_spans.configuration.ComposeSpansConfigurationHandler
import com.instabug.apm.compose.compose_spans.configuration.ComposeSpansConfigurationProvider
import com.instabug.apm.compose.compose_spans.configuration.ComposeSpansConfigurationProviderImpl
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansCacheHandler
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansCacheHandlerImpl
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansHandler
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansHandlerImpl
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.compose.compose_spans.model.ComposeSpansModel
import com.instabug.apm.compose.compose_spans.model.SpansCacheModelCursorParser
import com.instabug.apm.compose.compose_spans.model.transform.ComposableNameLengthSanitizer
import com.instabug.apm.compose.compose_spans.model.transform.ComposeSpansListToJsonArrayMapper
import com.instabug.apm.compose.compose_spans.model.transform.ComposeSpansModelToCacheMapper
import com.instabug.apm.compose.compose_spans.model.transform.SpansCacheContentValueMapper
import com.instabug.apm.configuration.ConfigurationHandler
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.networking.mapping.sessions.SessionFeatureJsonFiller
import com.instabug.apm.networking.mapping.sessions.SessionModelFiller
import com.instabug.library.factory.Factory
import com.instabug.library.map.Mapper
import com.instabug.library.parse.Parser
import com.instabug.library.util.threading.PoolProvider

import java.lang.ref.WeakReference
import java.util.concurrent.Executor

import kotlin.Pair

import org.json.JSONArray

internal object ComposeSpansServiceLocator {

    // region Fields
    // To avoid unnecessary locking
    @Volatile
    private var _configurationProvider: ComposeSpansConfigurationProvider? = null

    /**
     * Weak, so the handler lives only while something else holds it strongly; once it is cleared,
     * getHandler builds a new one.
     */
    @Volatile
    private var _handlerWeakReference: WeakReference<ComposeSpansHandler>? = null

    @Volatile
    private var _composeSpansManager: ComposeSpansManager? = null
    // endregion

    // region private functions
    private fun createConfigurationProvider(): ComposeSpansConfigurationProviderImpl? {
        // Both preference factories are required; if either is missing, null is returned and the
        // field stays null, so the next call tries again.
        val primaryPref = ServiceLocator.getAPMPreferencePropertyFactory() ?: return null
        val backupPrefs = ServiceLocator.getReadOnceAPMPreferencePropertyFactory() ?: return null

        return ComposeSpansConfigurationProviderImpl(
            ServiceLocator.getApmConfigurationProvider(),
            ServiceLocator.getLimitConstraintApplier(),
            preferencePropertyFactory = primaryPref,
            readOncePreferencePropertyFactory = backupPrefs
        ).also {
            // Runs inside getConfigurationProvider's synchronized block; the @Volatile write lets
            // later unlocked reads see the finished instance.
            _configurationProvider = it
        }
    }

    private fun createComposeSpansHandler(): ComposeSpansHandlerImpl? {
        val sessionMetaDataCacheHandler = ServiceLocator.getSessionMetaDataCacheHandler() ?: return null
        // Each inner `?: return null` leaves the whole function, so a missing cache handler or
        // provider leaves _handlerWeakReference unchanged.
        return ComposeSpansHandlerImpl(
            getCacheHandler() ?: return null,
            sessionMetaDataCacheHandler,
            getConfigurationProvider() ?: return null,
            ServiceLocator.getApmLogger(),
        ).also {
            _handlerWeakReference = WeakReference(it)
        }
    }

    /**
     * Called while the service-locator lock is held, and getConfigurationProvider and getHandler
     * take the same lock again; JVM monitors are reentrant, so this does not deadlock.
     */
    private fun createComposeSpansManager(): ComposeSpansManager? {
        // The listener factory builds its own repository, which needs the handler and the provider
        // as well, so all three of these must be available.
        val eventListenerFactory = getComposeSpansEventListenerFactory() ?: return null
        val configurationProvider = getConfigurationProvider() ?: return null
        val handler = getHandler() ?: return null
        return ComposeSpansManagerImpl(
            ServiceLocator.getApmConfigurationProvider(),
            getEventsDispatcherExecutor(),
            eventListenerFactory,
            configurationProvider,
            handler,
        ).also {
            _composeSpansManager = it
        }
    }

    private fun getComposeSpansCacheModelContentValuesMapper(): Mapper<Pair<ComposeSpansCacheModel, String>, ContentValues> {
        return SpansCacheContentValueMapper()
    }

    private fun getComposeSpansCacheModelCursorParser(): Parser<Cursor, List<ComposeSpansCacheModel>?> {
        return SpansCacheModelCursorParser()
    }

    private fun getComposeModelToCacheModelMapper(): Mapper<ComposeSpansModel, ComposeSpansCacheModel?> {
        return ComposeSpansModelToCacheMapper()
    }

    private fun getComposableLengthNameSanitizer(): Mapper<String, String?> {
        return ComposableNameLengthSanitizer(
            150,
            ServiceLocator.getApmLogger()
        )
    }
    // endregion

    // region public functions
    fun getSessionFeatureJsonFiller(): SessionFeatureJsonFiller {
        return SessionComposeSpansJsonFiller(
            getCacheModelToJsonMapper()
        )
    }

    fun getComposeSpansSessionModelFiller(): SessionModelFiller? {
        return ComposeSpansSessionModelFiller(getHandler() ?: return null)
    }

    fun getComposeSpansConfigurationHandler(): ConfigurationHandler? {
        return ComposeSpansConfigurationHandler(
            getConfigurationProvider() ?: return null
        )
    }

    fun getConfigurationProvider(): ComposeSpansConfigurationProvider? {
        // Double-checked: the unlocked read is the fast path, and the second read inside the lock
        // keeps two racing threads from both creating a provider.
        return _configurationProvider ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            _configurationProvider ?: createConfigurationProvider()
        }
    }

    fun getCacheHandler(): ComposeSpansCacheHandler? {
        // A new cache handler on each call, or null when the database manager is unavailable.
        return ServiceLocator.getDatabaseManager()?.let {
            ComposeSpansCacheHandlerImpl(
                it,
                getComposeSpansCacheModelContentValuesMapper(),
                getComposeSpansCacheModelCursorParser(),
                ServiceLocator.getApmLogger()
            )
        }
    }

    fun getCacheModelToJsonMapper(): Mapper<MutableList<ComposeSpansCacheModel>?, JSONArray?> {
        return ComposeSpansListToJsonArrayMapper(
            ComposeSpansProviderDependencyProvider()
        )
    }

    /**
     * A new repository each call; it still shares the cached handler and configuration provider
     * with the other objects.
     */
    fun getRepository(): ComposeSpansEventsRepository? {
        val handler = getHandler() ?: return null
        val configurationProvider = getConfigurationProvider() ?: return null
        val sessionHandler = ServiceLocator.getSessionHandler() ?: return null
        return ComposeSpansEventsRepositoryImpl(
            handler,
            sessionHandler,
            getComposeModelToCacheModelMapper(),
            getComposableLengthNameSanitizer(),
            configurationProvider
        )
    }

    /**
     * The repository is created once per call and captured, so every listener this factory
     * produces writes through that same repository.
     */
    fun getComposeSpansEventListenerFactory(): Factory<ComposeEventListener>? {
        return getRepository()?.let { composeSpansRepository ->
            Factory { ComposeSpansEventListener(composeSpansRepository) }
        }
    }

    fun getHandler(): ComposeSpansHandler? {
        // get() returns null when the referent has been collected, which sends the caller down the
        // locked path to rebuild the handler.
        return _handlerWeakReference?.get() ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            _handlerWeakReference?.get() ?: createComposeSpansHandler()
        }
    }

    fun getComposeSpansManager(): ComposeSpansManager? {
        return _composeSpansManager ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            _composeSpansManager ?: createComposeSpansManager()
        }
    }

    /**
     * A new OrderedExecutor named "ComposeEventDispatcher" over the pool's ordered executor; it is
     * requested only when the manager is created.
     */
    fun getEventsDispatcherExecutor(): Executor {
        return OrderedExecutor(
            "ComposeEventDispatcher",
            PoolProvider.getInstance().orderedExecutor
        )
    }
    // endregion
}
