/*
 * Hands out shared feature-flag collaborators, building each one on first request and caching it
 * in a map of weak references, so an instance is kept only while something else holds it. The
 * manager is built from the configs provider and the database manager, and the configs handler is
 * built from the provider and the manager, so asking for one getter can build its dependencies
 * through the other getters. Each getter is synchronized, checks the cache first, and otherwise
 * constructs and stores a new instance. reset drops every cached reference, so the next request
 * builds new objects.
 */
package com.instabug.library.featuresflags.di

import com.instabug.library.featuresflags.caching.FeaturesFlagDBManager
import com.instabug.library.featuresflags.caching.FeaturesFlagDBManagerImpl
import com.instabug.library.featuresflags.configs.CorePrefFeatureFlagsConfigsProvider
import com.instabug.library.featuresflags.configs.FeatureFlagsConfigsHandler
import com.instabug.library.featuresflags.configs.FeatureFlagsConfigsProvider
import com.instabug.library.featuresflags.configs.FeatureFlagsConfigsUpdater
import com.instabug.library.featuresflags.managers.FeatureFlagsManager
import com.instabug.library.featuresflags.managers.FeatureFlagsManagerImpl
import com.instabug.library.internal.storage.cache.dbv2.IBGDbManager
import com.instabug.library.util.threading.PoolProvider
import java.lang.ref.WeakReference

internal object FeaturesFlagServiceLocator {

    /**
     * Keys are the class strings of the requested interfaces. Values are weak references, so a
     * collected instance reads back as null and is rebuilt on the next request.
     */
    private val featureFlagObjectMap: MutableMap<String, WeakReference<Any>> = mutableMapOf()

    @get:JvmStatic
    @get:Synchronized
    val featureFlagsManager: FeatureFlagsManager
        get() {
            val managerKey = FeatureFlagsManager::class.toString()
            val instance = getIfKeyRefExist(managerKey) as FeatureFlagsManager?
            return instance ?: FeatureFlagsManagerImpl(
                featuresFlagsConfigsProvider,
                featuresFlagDBManager,
                PoolProvider.getInstance().orderedExecutor
            ).also {
                saveRefValues(managerKey, it)
            }
        }

    @get:JvmStatic
    @get:Synchronized
    val featuresFlagDBManager: FeaturesFlagDBManager
        get() {
            val dbKey = FeaturesFlagDBManager::class.toString()
            // The cast to the implementation class matches because FeaturesFlagDBManagerImpl is
            // the only type ever stored under this key.
            val instance = getIfKeyRefExist(dbKey) as FeaturesFlagDBManagerImpl?
            return instance ?: FeaturesFlagDBManagerImpl(
                try {
                    IBGDbManager.getInstance()
                } catch (e: Exception) {
                    null
                }
            ).also {
                saveRefValues(dbKey, it)
            }
        }

    @get:JvmStatic
    @get:Synchronized
    val featuresFlagsConfigsHandler: FeatureFlagsConfigsHandler
        get() {
            val configsKey = FeatureFlagsConfigsHandler::class.toString()
            val instance = getIfKeyRefExist(configsKey) as FeatureFlagsConfigsHandler?
            return instance ?: FeatureFlagsConfigsUpdater(
                featuresFlagsConfigsProvider,
                featureFlagsManager
            ).also {
                saveRefValues(configsKey, it)
            }
        }

    @get:JvmStatic
    @get:Synchronized
    val featuresFlagsConfigsProvider: FeatureFlagsConfigsProvider
        get() {
            val providerKey = FeatureFlagsConfigsProvider::class.toString()
            val instance = getIfKeyRefExist(providerKey) as FeatureFlagsConfigsProvider?
            return instance ?: CorePrefFeatureFlagsConfigsProvider().also {
                saveRefValues(providerKey, it)
            }
        }

    private fun getIfKeyRefExist(key: String): Any? =
        featureFlagObjectMap[key]?.get()

    private fun saveRefValues(key: String, value: Any) {
        featureFlagObjectMap[key] = WeakReference(value)
    }

    /**
     * Instances already handed out are not affected, and callers that hold them keep using the old
     * objects.
     */
    fun reset() {
        featureFlagObjectMap.clear()
    }
}
