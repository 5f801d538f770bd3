/*
 * Builds UI tracing parts by hand on one configuration, with every UI trace, hang and loading flag
 * on and small and large drop thresholds of 20_000 and 500_000. Each test checks one part alone:
 * frame drops summed by the hang handler, trimming of ended UI traces, screen loading metrics
 * built from activity callbacks, and the flags that end screen loading depends on. start() runs
 * before each test and opens the SDK and the database. The direct executor runs work on the
 * calling thread, so results exist when a call returns.
 */
package com.instabug.apm.uitrace

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandlerImpl
import com.instabug.apm.cache.handler.uitrace.UiLoadingMetricCacheHandlerImpl
import com.instabug.apm.cache.handler.uitrace.UiTraceCacheHandlerImpl
import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.configuration.APMConfigurationProviderImpl
import com.instabug.apm.handler.uitrace.uiloading.AdvancedActivityEventToUiLoadingModelMapper
import com.instabug.apm.handler.uitrace.uiloading.UiLoadingMetricHandlerImpl
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.screenloading.handler.NativeScreenLoadingHandlerImpl
import com.instabug.apm.screenloading.repo.NativeScreenLoadingRepoImpl
import com.instabug.apm.screenloading.validator.NativeScreenLoadingStagesValidator
import com.instabug.apm.uitrace.handler.UiTraceHandlerImpl
import com.instabug.apm.uitrace.uihangs.APMChoreographerImpl
import com.instabug.apm.uitrace.uihangs.FrameDropsCalculatorImpl
import com.instabug.apm.uitrace.uihangs.UiHangHandlerImpl
import com.instabug.library.factory.Factory
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.test.SdkTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class UiTracesTest {

    /**
     * Runs each task immediately on the caller, so work handed to an executor is finished before
     * the next line.
     */
    private val direct = Executor { it.run() }
    private lateinit var config: APMConfigurationProviderImpl
    private lateinit var logger: Logger

    @Before
    fun start() {
        SdkTestSupport.startSdk()
        DatabaseManager.init(SdkTestSupport.application())
        config = APMConfigurationProviderImpl({ it }, null).apply {
            setAPMFeatureAvailability(true)
            setUiTraceFeatureEnabled(true)
            setUiTraceSdkEnabled(true)
            setUiHangsFeatureEnabled(true)
            setUiHangsSdkEnabled(true)
            setUiLoadingMetricsFeatureEnabled(true)
            setUiLoadingMetricsSdkEnabled(true)
            setEndScreenLoadingFeatureEnabled(true)
            uiTraceSmallDropThreshold = 20_000f
            uiTraceLargeDropThreshold = 500_000f
        }
        logger = Logger(config)
    }

    @After
    fun stop() = SdkTestSupport.stop()

    @Test
    fun choreographerFramesAddEachDropToSmallOrLargeDropsOfTheHangModel() {
        // frames come only from the sequence below, never from the looper
        ShadowChoreographer.setPaused(true)
        val choreographer = APMChoreographerImpl(Handler(Looper.getMainLooper()), direct, logger)
        val hangs = UiHangHandlerImpl(config, choreographer, FrameDropsCalculatorImpl())
        hangs.start()
        // Runs whatever start() posted to the main looper before frames are fed in by hand.
        shadowOf(Looper.getMainLooper()).idle()
        // frames 16 ms (no drop), 100 ms (small) and 800 ms (large) apart
        var frameNanos = 1_000_000_000L
        for (gapMillis in listOf(0L, 16L, 100L, 800L)) {
            frameNanos += gapMillis * 1_000_000
            choreographer.doFrame(frameNanos)
        }
        hangs.stop()
        shadowOf(Looper.getMainLooper()).idle()
        // Delivered after stop(), and the large sum stays 800_000, so this frame is not counted.
        choreographer.doFrame(frameNanos + 900_000_000L)
        assertEquals(100_000L, hangs.uiHangModel!!.smallDropsDuration)
        assertEquals(800_000L, hangs.uiHangModel!!.largeDropsDuration)
    }

    @Test
    fun endedTraceIsCountedAndTrimmedToTheRequestLimit() {
        val sessionId = "apm-session"
        val cache = UiTraceCacheHandlerImpl()
        val metaData = SessionMetaDataCacheHandlerImpl()
        val handler = UiTraceHandlerImpl(cache, metaData, config, logger)
        // Set after the handler is built, and it still applies, so the limit is read when end is
        // called.
        config.uiTraceLimitPerRequest = 2
        // Three ended traces against a limit of two: Screen1, the oldest, is removed.
        for (i in 1L..3L) {
            handler.end(UiTraceCacheModel().apply {
                id = i
                this.sessionId = sessionId
                name = "Screen$i"
                duration = 1_000L * i
                powerSaveMode = false
            })
        }
        assertEquals(listOf("Screen2", "Screen3"), cache.getBySessionId(sessionId).map { it.name })
        // A false power-save mode is stored and read back as false.
        assertEquals(false, cache.getBySessionId(sessionId).first().powerSaveMode)
    }

    @Test
    fun activityStagesMakeAScreenLoadingMetricStoredWithItsTrace() {
        val loadingCache = UiLoadingMetricCacheHandlerImpl()
        val repo = NativeScreenLoadingRepoImpl(
            Factory { UiLoadingMetricHandlerImpl(AdvancedActivityEventToUiLoadingModelMapper(), logger) },
            loadingCache,
            NativeScreenLoadingStagesValidator()
        )
        // Uses the direct executor, a main-looper handler provider, the shared configuration and
        // the repo that stores into loadingCache.
        val handler = NativeScreenLoadingHandlerImpl(direct, { Handler(Looper.getMainLooper()) }, config, repo, logger)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val uiTraceId = 42L
        // Each capture is taken before the clock advances 2 ms, so successive stages are 2 ms
        // apart and their durations come out above zero.
        fun tick() = EventTimeMetricCapture().also { org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(2)) }

        // Callbacks follow the activity lifecycle order, with the trace id passed at pre-create,
        // create and resume; the stored metric is read after the pause.
        handler.onActivityPreCreated(activity, null, tick(), uiTraceId)
        handler.onActivityCreated(activity, null, tick(), uiTraceId)
        handler.onActivityPostCreated(activity, null, tick())
        handler.onActivityPreStarted(activity, tick())
        handler.onActivityStarted(activity, tick())
        handler.onActivityPostStarted(activity, tick())
        handler.onActivityPreResumed(activity, tick())
        handler.onActivityResumed(activity, tick(), uiTraceId)
        handler.onActivityPostResumed(activity, tick())
        handler.onActivityPaused(activity, tick())

        val stored = loadingCache.getByUiTraceId(uiTraceId)
        assertNotNull(stored)
        val stages = stored!!.stages
        // the pre-create stage opens onCreate (slot 0); without it no metric would be built
        assertTrue("$stages", stages["ac_on_c_mus"]!! > 0)
        assertTrue("$stages", stages["ac_on_c_mus_st"]!! > 0 && stages["ac_on_r_mus"]!! > 0)
        assertTrue("${stored.durationInMicro}", stored.durationInMicro >= stages["ac_on_c_mus"]!!)
    }

    @Test
    fun screenLoadingMissingAStageIsNotStored() {
        val loadingCache = UiLoadingMetricCacheHandlerImpl()
        val repo = NativeScreenLoadingRepoImpl(
            Factory { UiLoadingMetricHandlerImpl(AdvancedActivityEventToUiLoadingModelMapper(), logger) },
            loadingCache,
            NativeScreenLoadingStagesValidator()
        )
        val handler = NativeScreenLoadingHandlerImpl(direct, { Handler(Looper.getMainLooper()) }, config, repo, logger)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Create, start and resume stages are never reported, so the validator rejects the metric
        // and nothing is stored for trace 7.
        handler.onActivityPreCreated(activity, null, EventTimeMetricCapture(), 7L)
        handler.onActivityPostCreated(activity, null, EventTimeMetricCapture())
        handler.onActivityPostResumed(activity, EventTimeMetricCapture())
        handler.onActivityPaused(activity, EventTimeMetricCapture())
        assertNull(loadingCache.getByUiTraceId(7L))
    }

    @Test
    fun endScreenLoadingNeedsItsOwnFlagWhileScreenLoadingDoesNot() {
        val validator = com.instabug.apm.screenloading.validator.EndScreenLoadingConfigurationValidator(config, logger)
        // Valid while end screen loading is enabled; after that flag is turned off the validator
        // fails, while auto screen loading stays fully enabled until the UI trace SDK flag is
        // turned off.
        assertTrue(validator.isValid(Unit))
        config.setEndScreenLoadingFeatureEnabled(false)
        assertEquals(false, validator.isValid(Unit))
        assertTrue(config.isAutoUiLoadingMetricsFullyEnabled)
        config.setUiTraceSdkEnabled(false)
        assertEquals(false, config.isAutoUiLoadingMetricsFullyEnabled)
    }
}
