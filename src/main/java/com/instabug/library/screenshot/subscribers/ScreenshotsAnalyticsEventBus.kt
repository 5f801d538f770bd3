/*
 * The one shared publisher of screenshot AnalyticsEvent values, handed to the session replay
 * monitor.
 */
package com.instabug.library.screenshot.subscribers

import com.instabug.library.core.eventbus.eventpublisher.AbstractEventPublisher
import com.instabug.library.screenshot.analytics.AnalyticsEvent

object ScreenshotsAnalyticsEventBus : AbstractEventPublisher<AnalyticsEvent>()
