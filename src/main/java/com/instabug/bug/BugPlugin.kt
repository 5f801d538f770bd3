/*
 * Runs bug reporting's plugin lifecycle. init sets up the database and settings. start wires the
 * invocation subscribers, cached configurations, analytics collection and frustrating experience
 * events. stop undoes the event subscription and the analytics one. getPromptOptions turns the
 * fixed list of report types into prompt options, and each option opens the report screen.
 */
package com.instabug.bug

import android.content.Context
import com.instabug.bug.di.ServiceLocator
import com.instabug.bug.invocation.InvocationManager
import com.instabug.bug.invocation.InvocationManagerSubscribersImpl
import com.instabug.bug.settings.BugSettings
import com.instabug.bug.settings.PersistableSettings
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable
import com.instabug.library.core.plugin.Plugin
import com.instabug.library.core.plugin.PluginPromptOption
import com.instabug.library.frustratingexperience.FrustratingExperienceEventBus
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.settings.SettingsManager

/** Bug reporting's plugin: the core creates it at the SDK's start and hands it the core events. */
class BugPlugin : Plugin() {

    /**
     * Set in start and disposed in stop. Null while no subscription is held.
     */
    private var frustratingExperienceEvents: IBGDisposable? = null

    override fun init(context: Context) {
        super.init(context)
        DatabaseManager.init(context)
        // BugSettings is set up here because getPromptOptions reads it through getInstance.
        BugSettings.init(context)
    }

    override fun start(context: Context) {
        InvocationManagerSubscribersImpl(InvocationManager.getInstance()).subscribe()
        ServiceLocator.getConfigurationsProvider().restoreFromCache()
        BugsCoreEventsHandler.subscribeToProductAnalyticsCollector()
        frustratingExperienceEvents = FrustratingExperienceEventBus.subscribe { event ->
            ServiceLocator.getFrustratingExperienceEventsHandler().handle(event)
        }
        // Once the welcome message has been shown, onboarding is no longer auto-shown. A null
        // PersistableSettings leaves that setting alone.
        if (PersistableSettings.getInstance()?.isWelcomeMessageShown == true) SettingsManager.getInstance().setShouldAutoShowOnboarding(false)
        ServiceLocator.getWelcomeMessageHelper().showIntroMessage()
    }

    /** Sessions change nothing in bug reporting's core. */
    override fun wake() = Unit

    override fun sleep() = Unit

    override fun stop() {
        frustratingExperienceEvents?.dispose()
        // Clearing the reference makes a repeated stop skip the dispose.
        frustratingExperienceEvents = null
        BugsCoreEventsHandler.unsubscribeFromProductAnalyticsCollector()
    }

    /** A report of each type the app left on: choosing one opens its screen with the first draft. */
    override fun getPromptOptions(): ArrayList<PluginPromptOption> {
        val context = appContext ?: return ArrayList()
        // Returns no options without an app context or while bug reporting is disabled.
        if (!BugSettings.getInstance().isBugReportingStateEnabled) return ArrayList()
        // Example: with feedback disabled, the result holds bug (order 0) and ask a question
        // (order 2). The order also serves as the option's identifier.
        return PROMPT_OPTIONS.filter { BugSettings.getInstance().getReportTypeStatus(it.type) }.mapTo(ArrayList()) { spec ->
            PluginPromptOption().apply {
                order = spec.order
                promptOptionIdentifier = spec.order
                title = context.getString(spec.title)
                // Only the bug type asks for a screenshot before its screen opens.
                isInitialScreenshotRequired = spec.type == "bug"
                // The first draft, if there is one, becomes the report's message.
                setOnInvocationListener { screenshot, drafts ->
                    context.startActivity(ReportingActivityLauncher.newIntent(context, spec.type, drafts.firstOrNull(), screenshot))
                }
            }
        }
    }

    override fun handleSDKCoreEvent(event: IBGSdkCoreEvent) = BugsCoreEventsHandler.handleCoreEvents(appContext, event)

    /**
     * title holds a string resource id, resolved with getString when the options are built.
     */
    private class PromptSpec(val type: String, val order: Int, val title: Int)

    private companion object {
        val PROMPT_OPTIONS = listOf(
            PromptSpec("bug", 0, R.string.ibg_bug_report_bug_title),
            PromptSpec("feedback", 1, R.string.ibg_bug_report_feedback_title),
            PromptSpec("ask a question", 2, R.string.ibg_bug_report_question_title)
        )
    }
}
