/*
 * Holds the objects that the crash parts share. Most are created lazily on first use and then
 * reused, while reproProxy and crashMetadataCallback return fixed objects on each call. The
 * session linker is built on the same lazily created caching handler that is exposed internally,
 * so both use one instance. The configurations handler wraps the same provider that
 * getConfigurationsProvider returns. The app's crash-sent callback is the only plain mutable
 * field, and it is volatile so a set on one thread is seen on others.
 */
package com.instabug.commons.di

import com.instabug.commons.DefaultDetectorsListenersRegistry
import com.instabug.commons.IncidentDetectorsListenersRegistry
import com.instabug.commons.configurations.CommonCrashesConfigurationsHandler
import com.instabug.commons.configurations.CommonCrashesConfigurationsProvider
import com.instabug.commons.configurations.ConfigurationsProvider
import com.instabug.commons.configurations.IssueTypeReproConfigurationsHandler
import com.instabug.commons.metadata.CrashMetadataMapper
import com.instabug.commons.metadata.CrashMetadataMapperImpl
import com.instabug.commons.metadata.OnCrashSentCallbackWrapper
import com.instabug.commons.session.DefaultSessionIncidentCachingHandler
import com.instabug.commons.session.DefaultSessionLinker
import com.instabug.commons.session.SessionIncidentCachingHandler
import com.instabug.commons.session.SessionLinker
import com.instabug.commons.threading.ThreadingLimitsProvider
import com.instabug.commons.threading.ThreadingLimitsProviderImpl
import com.instabug.crash.OnCrashSentCallback
import com.instabug.library.SpansCacheDirectory
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.visualusersteps.ReproCapturingAuthorizations
import com.instabug.library.visualusersteps.ReproCapturingProxy

/** Builds and hands out what the crash parts share. */
object CommonsLocator {
    // Callers use both the property and the getter spelling of these.
    @get:JvmName("reproProxyValue")
    val reproProxy: ReproCapturingProxy get() = ReproCapturingAuthorizations
    /**
     * Gives the same value as reproProxy. The JvmName on the property getter frees the
     * getReproProxy name for this function, and the same pattern holds for the next two pairs.
     */
    fun getReproProxy() = reproProxy

    @get:JvmName("detectorsListenersRegistryValue")
    val detectorsListenersRegistry: IncidentDetectorsListenersRegistry by lazy { DefaultDetectorsListenersRegistry() }
    fun getDetectorsListenersRegistry() = detectorsListenersRegistry

    @get:JvmName("crashMetadataCallbackValue")
    val crashMetadataCallback: OnCrashSentCallback get() = OnCrashSentCallbackWrapper
    fun getCrashMetadataCallback() = crashMetadataCallback

    /** The app's callback for sent crashes, if it set one. */
    @Volatile
    private var userCrashMetadataCallback: OnCrashSentCallback? = null
    /**
     * Null until the app sets one, and setting null clears it.
     */
    fun getUserCrashMetadataCallback() = userCrashMetadataCallback
    fun setUserCrashMetadataCallback(callback: OnCrashSentCallback?) { userCrashMetadataCallback = callback }

    internal val crashMetadataMapper: CrashMetadataMapper by lazy { CrashMetadataMapperImpl() }

    internal val sessionIncidentCachingHandler: SessionIncidentCachingHandler by lazy { DefaultSessionIncidentCachingHandler() }

    /**
     * The provider is built with an identity lambda that hands back its argument unchanged.
     */
    internal val threadingLimitsProvider: ThreadingLimitsProvider by lazy { ThreadingLimitsProviderImpl { it } }

    private val configurationsProvider by lazy { CommonCrashesConfigurationsProvider() }

    private val sessionLinker by lazy { DefaultSessionLinker(sessionIncidentCachingHandler) }

    @JvmStatic
    fun getConfigurationsProvider(): ConfigurationsProvider = configurationsProvider

    /**
     * Issue type 8 is the key looked up in the runtime repro modes map. The provider is passed as
     * a function reference, so the handler fetches it on every handle call.
     */
    @JvmStatic
    val configurationsHandler by lazy { CommonCrashesConfigurationsHandler(
            configurationsProvider, IssueTypeReproConfigurationsHandler(8, ::getConfigurationsProvider)
        )
    }

    @JvmStatic
    fun getSessionLinker(): SessionLinker = sessionLinker

    @JvmStatic
    fun getReproScreenshotsCacheDir(): SpansCacheDirectory = CoreServiceLocator.getReproScreenshotsCacheDir()

    /**
     * One instance for the process, so all watchers register with and consent on the same
     * directory object.
     */
    private val crashesCacheDir by lazy { com.instabug.commons.caching.CrashesCacheDir() }

    @JvmStatic
    fun getCrashesCacheDir(): com.instabug.commons.caching.SessionCacheDirectory = crashesCacheDir

    /**
     * A single registry, so every caller shares one map of running captors, and one captor can
     * serve several callers.
     */
    private val captorsRegistry by lazy { com.instabug.commons.snapshot.DefaultCaptorsRegistry() }

    @JvmStatic
    fun getCaptorsRegistry(): com.instabug.commons.snapshot.CaptorsRegistry = captorsRegistry
}
