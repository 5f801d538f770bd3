/*
 * Returns the same ScreenshotsAnalyticsEventBus instance on every call, so all callers share one
 * bus.
 */
package com.instabug.library.internal.servicelocator

import com.instabug.library.screenshot.subscribers.ScreenshotsAnalyticsEventBus

internal object ScreenshotsAnalyticsBusProvider : () -> ScreenshotsAnalyticsEventBus {
    override fun invoke(): ScreenshotsAnalyticsEventBus = ScreenshotsAnalyticsEventBus
}
