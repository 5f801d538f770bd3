/*
 * Returns a new ScreenShotAnalyticsMapper on every call, with no caching.
 */
package com.instabug.library.internal.servicelocator

import com.instabug.library.screenshot.analytics.ScreenShotAnalyticsMapper

internal object ScreenShotAnalyticsMapperProvider : () -> ScreenShotAnalyticsMapper {
    override fun invoke(): ScreenShotAnalyticsMapper {
        return ScreenShotAnalyticsMapper()
    }
}
