package com.instabug.library.screenshot.analytics

/** Events about the SDK's screenshot capturing, for product analytics. */
sealed class AnalyticsEvent {
    sealed class ScreenshotEvent : AnalyticsEvent() {
        /** A part's repro screenshots configuration changed. */
        object OnConfigurationChanged : ScreenshotEvent()
    }

    /** A failure of screenshot capturing, by its code. */
    class ErrorCodeEvent(val errorCode: String) : AnalyticsEvent()
}
