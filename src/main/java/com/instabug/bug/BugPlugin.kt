package com.instabug.bug

import android.content.Context
import com.instabug.bug.di.ServiceLocator
import com.instabug.bug.settings.BugSettings
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable
import com.instabug.library.core.plugin.Plugin
import com.instabug.library.frustratingexperience.FrustratingExperienceEventBus
import com.instabug.library.internal.storage.cache.db.DatabaseManager

/** Bug reporting's plugin: the core creates it at the SDK's start and hands it the core events. */
class BugPlugin : Plugin() {

    private var frustratingExperienceEvents: IBGDisposable? = null

    override fun init(context: Context) {
        super.init(context)
        DatabaseManager.init(context)
        BugSettings.init(context)
    }

    override fun start(context: Context) {
        ServiceLocator.getConfigurationsProvider().restoreFromCache()
        BugsCoreEventsHandler.subscribeToProductAnalyticsCollector()
        frustratingExperienceEvents = FrustratingExperienceEventBus.subscribe { event ->
            ServiceLocator.getFrustratingExperienceEventsHandler().handle(event)
        }
    }

    /** Sessions change nothing in bug reporting's core. */
    override fun wake() = Unit

    override fun sleep() = Unit

    override fun stop() {
        frustratingExperienceEvents?.dispose()
        frustratingExperienceEvents = null
        BugsCoreEventsHandler.unsubscribeFromProductAnalyticsCollector()
    }

    override fun handleSDKCoreEvent(event: IBGSdkCoreEvent) = BugsCoreEventsHandler.handleCoreEvents(appContext, event)
}
