/*
 * Creates each listed plugin class by reflection through its no-argument constructor and keeps the
 * ones that exist. It then fans every lifecycle call and core event out to them in list order.
 * Each plugin call is wrapped, so a plugin that fails is logged and the rest still run. init must
 * come first, and stop clears the list and the core-event subscription so that a later init builds
 * fresh plugins.
 */
package com.instabug.library.core.plugin

import android.content.Context
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable
import com.instabug.library.util.InstabugSDKLogger

/**
 * Creates the plugin of each part that this build holds, by its class name, and drives them all.
 */
object PluginsManager {

    private const val TAG = "IBG-Core"

    /** The parts' plugins, in the order they start. A class missing from the build is passed over. */
    private val PLUGIN_CLASSES = listOf(
        "com.instabug.crash.CrashPlugin",
        "com.instabug.anr.AnrPlugin",
        "com.instabug.apm.APMPlugin",
        "com.instabug.bug.BugPlugin",
        "com.instabug.chat.ChatPlugin",
        "com.instabug.survey.SurveyPlugin",
        "com.instabug.featuresrequest.FeaturesRequestPlugin"
    )

    /**
     * Replaced as a whole and never changed in place. It is volatile so that the unsynchronized
     * start, wake and sleep read the latest list.
     */
    @Volatile
    private var plugins: List<Plugin> = emptyList()
    private var coreEvents: IBGDisposable? = null

    @JvmStatic
    fun getPlugins(): List<Plugin> = plugins

    @JvmStatic
    @Synchronized
    fun init(context: Context) {
        // A second init while plugins exist returns at once.
        if (plugins.isNotEmpty()) return
        plugins = PLUGIN_CLASSES.mapNotNull(::create)
        plugins.forEach { runCatching { it.init(context) }.onFailure(::report) }
        coreEvents = IBGCoreEventSubscriber.subscribe { event ->
            plugins.forEach { runCatching { it.handleSDKCoreEvent(event) }.onFailure(::report) }
        }
        InstabugSDKLogger.d(TAG, "Plugins created: " + plugins.joinToString { it.javaClass.simpleName })
    }

    @JvmStatic
    fun start(context: Context) = plugins.forEach { runCatching { it.start(context) }.onFailure(::report) }

    @JvmStatic
    fun wake() = plugins.forEach { runCatching { it.wake() }.onFailure(::report) }

    @JvmStatic
    fun sleep() = plugins.forEach { runCatching { it.sleep() }.onFailure(::report) }

    @JvmStatic
    @Synchronized
    fun stop() {
        plugins.forEach { runCatching { it.stop() }.onFailure(::report) }
        coreEvents?.dispose()
        coreEvents = null
        plugins = emptyList()
    }

    private fun create(className: String): Plugin? = try {
        Class.forName(className).getDeclaredConstructor().newInstance() as Plugin
    } catch (e: ClassNotFoundException) {
        null
    } catch (e: ReflectiveOperationException) {
        report(e)
        null
    }

    private fun report(t: Throwable) = InstabugSDKLogger.e(TAG, "Plugin call failed: $t", t)
}
