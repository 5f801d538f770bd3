/*
 * Service locator for the fatal hangs feature, handing out its collaborators from one place. The
 * configuration provider and handler are built once on first access and kept for the process
 * lifetime. The cache manager and sync manager are held only through weak references, so each is
 * rebuilt on a later request after the previous instance has been collected. The remaining
 * accessors return fresh objects or delegate to Instabug and commons singletons on every call.
 */
package com.instabug.fatalhangs.di

import android.content.Context
import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.session.SessionLinker
import com.instabug.fatalhangs.IBGFatalHangDetector
import com.instabug.fatalhangs.cache.FatalHangsCacheManager
import com.instabug.fatalhangs.cache.FatalHangsCacheManagerImpl
import com.instabug.fatalhangs.configuration.FatalHangsConfigurationHandlerImpl
import com.instabug.fatalhangs.configuration.FatalHangsConfigurationProvider
import com.instabug.fatalhangs.configuration.FatalHangsConfigurationProviderImpl
import com.instabug.fatalhangs.model.FatalHang
import com.instabug.fatalhangs.sync.FatalHangsSyncManager
import com.instabug.fatalhangs.sync.FatalHangsSyncManagerImpl
import com.instabug.library.Instabug
import com.instabug.library.SpansCacheDirectory
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import com.instabug.library.util.threading.PoolProvider
import com.instabug.library.visualusersteps.ReproConfigurationsProvider
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ThreadPoolExecutor

internal object FatalHangsServiceLocator {

    // Weakly held instances, keyed by the class of the interface they implement
    private val objectsMap: MutableMap<String, WeakReference<Any>> = mutableMapOf()

    private fun getIfAvailable(key: String): Any? {
        // Returns the stored instance only when the key exists and its weak reference has not been
        // cleared; any other case yields null, which tells the caller to build and store a new
        // instance.
        return if (objectsMap.containsKey(key) && objectsMap[key] != null && objectsMap[key]!!.get() != null) {
            objectsMap[key]!!.get()
        } else {
            null
        }
    }


    private fun saveInMap(key: String, value: Any) {
        objectsMap[key] = WeakReference(value)
    }

    /**
     * Default Kotlin lazy initialization is synchronized, so concurrent first reads still create
     * just one provider.
     */
    val fatalHangsConfigurationProvider: FatalHangsConfigurationProvider by lazy {
        FatalHangsConfigurationProviderImpl()
    }

    val fatalHangsConfigurationHandler: ConfigurationsHandler by lazy {
        FatalHangsConfigurationHandlerImpl()
    }

    fun getContext(): Context? {
        return Instabug.getApplicationContext()
    }

    /**
     * Creates a new detector on every call and caches nothing, so each caller gets its own thread
     * object bound to its callback.
     */
    fun getFatalHangDetectorThread(callback: (FatalHang) -> Unit): Thread {
        return IBGFatalHangDetector(callback)
    }

    fun getFatalHangsCacheManager(): FatalHangsCacheManager {
        // The key is the interface's KClass string, giving one slot per interface; only a weak
        // reference is stored, so this instance can be replaced once no caller holds it.
        val key = FatalHangsCacheManager::class.toString()
        var instance = getIfAvailable(key)
        if (instance == null) {
            instance = FatalHangsCacheManagerImpl()
            saveInMap(key, instance)
        }

        return instance as FatalHangsCacheManager
    }

    /**
     * Synchronizing the getter makes the check-then-create step atomic, so concurrent callers
     * share one instance while it stays reachable.
     */
    @get:Synchronized
    val fatalHangsSyncManager: FatalHangsSyncManager
        get() {
            val key = FatalHangsSyncManager::class.toString()
            var instance = getIfAvailable(key)
            if (instance == null) {
                instance = FatalHangsSyncManagerImpl()
                saveInMap(key, instance)
            }

            return instance as FatalHangsSyncManager
        }

    fun getFileFromPath(path: String): File {
        return File(path)
    }

    fun getIOExecutor(): ThreadPoolExecutor? = PoolProvider.getInstance().ioExecutor
    /**
     * Builds a new NetworkManager on each read rather than reusing one.
     */
    val networkManager: NetworkManager
        get() = NetworkManager()
    val reproConfigurationsProvider: ReproConfigurationsProvider?
        get() = fatalHangsConfigurationProvider
    val reproScreenshotsCacheDir: SpansCacheDirectory?
        get() = CommonsLocator.getReproScreenshotsCacheDir()
    val sessionLinker: SessionLinker
        get() = CommonsLocator.getSessionLinker()
    val trackingDelegate: InstabugInternalTrackingDelegate
        get() = InstabugInternalTrackingDelegate.getInstance()

    /**
     * Fixed at 100 on every read.
     */
    val storeLimit: Int
        get() = 100
}
