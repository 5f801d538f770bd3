/*
 * Acts as a factory function that builds a new CommonAnalyticsCollector each time it is invoked.
 */
package com.instabug.library.internal.servicelocator

import com.instabug.library.screenshot.analytics.CommonAnalyticsCollector

internal object AnalyticsCollectorProvider : () -> CommonAnalyticsCollector {

    override fun invoke(): CommonAnalyticsCollector {
        return CommonAnalyticsCollector()
    }
}
