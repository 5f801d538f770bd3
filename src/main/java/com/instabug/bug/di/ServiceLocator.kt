/*
 * Hands out bug reporting's components. Some are object singletons returned as they are, and some
 * are built lazily once and then shared. The consents action handler, the presenter factory and
 * the task debouncer are built anew on each call. So the debouncer's 3-second window applies only
 * within one returned instance. The user consents manager and the frustrating experience handler
 * are wired to their configuration providers on first use.
 */
package com.instabug.bug.di

import com.instabug.bug.cache.BugReportsDbHelper
import com.instabug.bug.cache.BugReportsDbMigrationHelper
import com.instabug.bug.configurations.BugReportingConfigurationsHandler
import com.instabug.bug.configurations.BugReportingConfigurationsHandlerImpl
import com.instabug.bug.configurations.BugReportingConfigurationsProvider
import com.instabug.bug.configurations.BugReportingConfigurationsProviderImpl
import com.instabug.bug.onboardingbugreporting.utils.WelcomeMessageHelperApiContract
import com.instabug.bug.onboardingbugreporting.utils.WelcomeMessageHelperApiImp
import com.instabug.bug.proactivereporting.FrustratingExperienceEventsHandler
import com.instabug.bug.proactivereporting.FrustratingExperienceEventsHandlerImpl
import com.instabug.bug.proactivereporting.configs.ProactiveReportingConfigProvider
import com.instabug.bug.proactivereporting.configs.ProactiveReportingConfigProviderImpl
import com.instabug.bug.userConsent.ConsentsActionHandler
import com.instabug.bug.userConsent.ConsentsActionHandlerImpl
import com.instabug.bug.userConsent.UserConsentRepositoryImpl
import com.instabug.bug.userConsent.UserConsentValidatorImpl
import com.instabug.bug.userConsent.UserConsentsManager
import com.instabug.bug.userConsent.UserConsentsManagerImpl
import com.instabug.bug.view.reporting.IBaseReportingView
import com.instabug.bug.view.reporting.ReportingPresenterFactoryImpl
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.screenshot.analytics.CommonAnalyticsCollector
import com.instabug.library.util.TaskDebouncer
import com.instabug.library.visualusersteps.ReproCapturingAuthorizations
import com.instabug.library.visualusersteps.ReproCapturingProxy
import java.util.concurrent.TimeUnit

/** Builds and hands out bug reporting's components. */
object ServiceLocator {

    /**
     * Kotlin's lazy is synchronized by default, so concurrent first calls still build a single
     * instance.
     */
    private val productAnalyticsCollector by lazy { CommonAnalyticsCollector() }
    private val sharedNetworkManager by lazy { NetworkManager() }
    private val userConsentsManager by lazy {
        // The same provider backs the repository, the validator and the manager itself.
        val provider = getConfigurationsProvider()
        UserConsentsManagerImpl(UserConsentRepositoryImpl(provider), UserConsentValidatorImpl(provider), provider)
    }
    private val welcomeMessageHelper by lazy { WelcomeMessageHelperApiImp() }
    private val frustratingExperienceEventsHandler by lazy {
        // The proactive config provider is an object, so this handler sees the same state that
        // getProactiveReportingConfigProvider returns.
        FrustratingExperienceEventsHandlerImpl(getProactiveReportingConfigProvider())
    }

    @JvmStatic
    fun getConfigurationsHandler(): BugReportingConfigurationsHandler = BugReportingConfigurationsHandlerImpl

    @JvmStatic
    fun getConfigurationsProvider(): BugReportingConfigurationsProvider = BugReportingConfigurationsProviderImpl

    @JvmStatic
    fun getReproProxy(): ReproCapturingProxy = ReproCapturingAuthorizations

    /**
     * Returns the object itself, so Java callers can reach it through the locator.
     */
    @JvmStatic
    fun getBugReportsDbHelper() = BugReportsDbHelper

    @JvmStatic
    fun getBugReportsDbMigrationHelper() = BugReportsDbMigrationHelper

    @JvmStatic
    fun getBugsProductAnalyticsCollector(): CommonAnalyticsCollector = productAnalyticsCollector

    /**
     * internal, so only code in this module can use it.
     */
    @JvmStatic
    internal fun getProactiveReportingConfigProvider(): ProactiveReportingConfigProvider = ProactiveReportingConfigProviderImpl

    @JvmStatic
    internal fun getFrustratingExperienceEventsHandler(): FrustratingExperienceEventsHandler = frustratingExperienceEventsHandler

    /**
     * Built on first call, together with its repository and validator, and shared after that.
     */
    @JvmStatic
    internal fun getUserConsentsManager(): UserConsentsManager = userConsentsManager

    /** The presenter of that report screen. */
    @JvmStatic
    internal fun getReportingPresenter(view: IBaseReportingView.View): IBaseReportingView.Presenter =
        ReportingPresenterFactoryImpl(getUserConsentsManager()).create(view)
            ?: throw IllegalArgumentException("No presenter for the report screen " + view.javaClass.name)

    @JvmStatic
    fun getWelcomeMessageHelper(): WelcomeMessageHelperApiContract = welcomeMessageHelper

    /**
     * A new handler on each call; callers share nothing through it.
     */
    @JvmStatic
    @JvmName("getConsentsActionHandler")
    internal fun getConsentsActionHandler(): ConsentsActionHandler = ConsentsActionHandlerImpl()

    /**
     * One NetworkManager for every caller that gets it through this locator.
     */
    @JvmStatic
    fun getNetworkManager(): NetworkManager = sharedNetworkManager

    /** Collapses the report categories fetches asked for within a few seconds into one. */
    @JvmStatic
    fun getTaskDebouncer(): TaskDebouncer = TaskDebouncer(TimeUnit.SECONDS.toMillis(3))
}
