/*
 * Tests of app-flow rules, with the start, end and set-attribute use cases wired by hand onto a
 * flow handler and a database-backed cache. Each use case checks the feature config, validates and
 * sanitizes names or attributes, and then stores through `AppFlowHandlerImpl` under the APM
 * session saved in `startSdk`. The use cases and the handler are lazy, so they are built on first
 * use inside a test, after `@Before` has filled the lateinit fields they read. The tests check
 * that names are trimmed and cut, that invalid or surplus attributes are dropped, and that a flow
 * ended with no app state event is stored as foreground.
 */
package com.instabug.apm.appflow

import com.instabug.apm.appflow.configuration.AppFlowConfigurationProviderImpl
import com.instabug.apm.appflow.handler.AppFlowCacheHandlerImpl
import com.instabug.apm.appflow.handler.AppFlowHandlerImpl
import com.instabug.apm.appflow.map.AppFlowAttributeContentValuesMapper
import com.instabug.apm.appflow.map.AppFlowContentValuesMapper
import com.instabug.apm.appflow.map.AppFlowCursorParser
import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.appflow.usecases.EndAppFlowUseCase
import com.instabug.apm.appflow.usecases.RefreshBackgroundFlowUseCase
import com.instabug.apm.appflow.usecases.SetFlowAttributeUseCase
import com.instabug.apm.appflow.usecases.StartAppFlowUseCase
import com.instabug.apm.appflow.validate.AppFlowAttributeConfigurationValidator
import com.instabug.apm.appflow.validate.AppFlowAttributeSanitizer
import com.instabug.apm.appflow.validate.AppFlowAttributeValidator
import com.instabug.apm.appflow.validate.AppFlowNameSanitizer
import com.instabug.apm.appflow.validate.AppFlowNameValidator
import com.instabug.apm.appflow.validate.ConfigurationsValidator
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandlerImpl
import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.configuration.APMConfigurationProviderImpl
import com.instabug.apm.configuration.APMPreferencePropertyFactoryImpl
import com.instabug.apm.handler.session.SessionHandler
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.TimeCaptureBoundModel
import com.instabug.apm.preferences.getApmPreferences
import com.instabug.library.AppLaunchIDProvider
import com.instabug.library.core.eventbus.AppStateEvent
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.model.common.Session
import com.instabug.test.SdkTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppFlowRulesTest {

    private lateinit var apmConfig: APMConfigurationProviderImpl
    private lateinit var flowConfig: AppFlowConfigurationProviderImpl
    private lateinit var logger: Logger
    private lateinit var cache: AppFlowCacheHandlerImpl
    private lateinit var session: SessionCacheModel
    /**
     * Read through lambdas on every call by the start and refresh use cases; it stays null here,
     * which the first test treats as no app state event yet.
     */
    private var appState: AppStateEvent? = null

    /** Only the current session is asked of the session handler by the flows. */
    private val sessionHandler = object : SessionHandler {
        override fun getCurrentSession() = session
        // The core id comes from the APM session stored in `startSdk`, the only session these
        // flows see.
        override fun getCurrentCoreSessionId() = session.coreId
        override fun getReadyToBeSentSessions() = emptyList<SessionCacheModel>()
        override fun getSessionsByCoreIds(coreSessionIds: List<String>) = emptyList<SessionCacheModel>()
        override fun deleteSessionsByCoreIds(coreSessionId: List<String>) = Unit
        override fun deleteSessionsBySyncStatus(syncStatus: Int) = Unit
        override fun updateSessionEndReason(sessionId: String, endTime: Long, endingReason: Int) = Unit
        override fun changeSessionSyncStatus(coreSessionIds: List<String>, syncStatus: Int) = Unit
        override fun startSession(session: Session) = Unit
        override fun endSession(endReason: Int) = Unit
        override fun getPreviousSessionId(context: String): String? = null
        override fun getNextSession(sessionId: String): SessionCacheModel? = null
    }

    private val start by lazy {
        StartAppFlowUseCase(handler, logger, ConfigurationsValidator("startFlow", apmConfig, flowConfig, logger),
            AppFlowNameValidator(logger), AppFlowNameSanitizer(logger), { appState }, refresh)
    }
    private val end by lazy {
        EndAppFlowUseCase(handler, logger, ConfigurationsValidator("endFlow", apmConfig, flowConfig, logger),
            AppFlowNameValidator(logger), AppFlowNameSanitizer(logger), refresh)
    }
    private val setAttribute by lazy {
        SetFlowAttributeUseCase(handler, logger, AppFlowAttributeConfigurationValidator("setFlowAttribute", apmConfig, flowConfig, logger),
            AppFlowAttributeValidator(AppFlowNameValidator(logger), logger), AppFlowAttributeSanitizer(AppFlowNameSanitizer(logger)),
            flowConfig, refresh)
    }
    /**
     * The handler is shared by all three use cases and by `refresh`, so they work on the same
     * stored flows.
     */
    private val handler by lazy {
        AppFlowHandlerImpl(cache, SessionMetaDataCacheHandlerImpl(), sessionHandler, flowConfig, logger, AppLaunchIDProvider)
    }
    /**
     * `refresh` is given to each use case and reads the app state through the same lambda as
     * `start`.
     */
    private val refresh by lazy { RefreshBackgroundFlowUseCase({ appState }, handler) }

    @Before
    fun startSdk() {
        SdkTestSupport.startSdk()
        // The database manager is initialized on the test application before `cache` is built on
        // it below.
        DatabaseManager.init(SdkTestSupport.application())
        // APM availability is switched on directly, without fetching a config, so the
        // configuration validators let the calls through.
        apmConfig = APMConfigurationProviderImpl({ it }, null).apply { setAPMFeatureAvailability(true) }
        logger = Logger(apmConfig)
        flowConfig = AppFlowConfigurationProviderImpl(apmConfig, { it }, APMPreferencePropertyFactoryImpl(getApmPreferences()!!))
            .apply { featureEnabled = true; attributesStoreLimit = 2 }
        cache = AppFlowCacheHandlerImpl(DatabaseManager.getInstance(), logger, AppFlowContentValuesMapper(),
            AppFlowAttributeContentValuesMapper(), AppFlowCursorParser())
        // Flows are stored and read back under this session's id.
        session = SdkTestSupport.storeApmSession(logger)
    }

    @After
    fun stop() = SdkTestSupport.stop()

    private fun attribute(flow: String, key: String?, value: String?) =
        setAttribute(TimeCaptureBoundModel(AppFlowAttribute(flow, key, value)))

    @Test
    fun flowStartedWithAnAttributeThenEndedIsStoredInTheSession() {
        // The name is given with spaces around it, while attributes and the end call use
        // "checkout"; the stored flow must match them after trimming.
        start(TimeCaptureBoundModel("  checkout  "))
        attribute("checkout", " plan ", "gold")
        end(TimeCaptureBoundModel("checkout"))

        val flow = cache.retrieve(session.id).single()
        assertEquals("checkout", flow.name)
        assertEquals(mapOf("plan" to "gold"), flow.attributes)
        assertNotNull(flow.endTimeMicro)
        // An end reason of 0 is what a flow ended by the app itself is expected to store.
        assertEquals(0, flow.endReason)
        // no app state event yet: the flow started in the foreground
        assertFalse(flow.isBackground)
    }

    @Test
    fun namesAreTruncatedAndInvalidOrExtraAttributesAreDropped() {
        val longName = "n".repeat(160)
        // A 160-character name is stored cut to its first 150 characters, and the attribute calls
        // below use that cut name.
        start(TimeCaptureBoundModel(longName))
        val name = longName.take(150)
        // A 31-character key and a 61-character value are both dropped, so neither uses up the
        // limit of two.
        attribute(name, "k".repeat(31), "v")
        attribute(name, "key", "v".repeat(61))
        attribute(name, "a", "1")
        attribute(name, "b", "2")
        // With "a" and "b" stored, the limit of 2 is reached, so "c" is dropped, while updating
        // the existing "a" still goes through.
        attribute(name, "c", "3")
        attribute(name, "a", "updated")

        val flow = cache.retrieve(session.id).single()
        assertEquals(name, flow.name)
        assertEquals(mapOf("a" to "updated", "b" to "2"), flow.attributes)
    }
}
