package com.instabug.apm.webview.webview_trace.util

import android.util.DisplayMetrics
import com.instabug.apm.di.Provider
import com.instabug.apm.util.rectangleDiagonalPercentage
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurationProvider
import com.instabug.library.diagnostics.IBGDiagnostics

/**
 * Decides whether a WebView of a given size is considered fullscreen, by comparing the
 * rectangle-diagonal percentage of its size against the screen with the configured
 * partial view percentage.
 */
internal class WebViewSizeEventResolver(
    private val screenDisplayMetricProvider: Provider<DisplayMetrics>,
    private val configurations: WebViewTraceConfigurationProvider,
) {
    /**
     * Returns `true` if the viewport dimensions correspond to a fullscreen WebView,
     * `false` if not, or `null` if the calculation could not be performed.
     */
    fun isFullScreen(widthPx: Int, heightPx: Int): Boolean? = try {
        val percentage = rectangleDiagonalPercentage(
            widthPx.toDouble(),
            heightPx.toDouble(),
            screenDisplayMetricProvider()
        )
        percentage > configurations.partialViewPercentage
    } catch (e: Exception) {
        IBGDiagnostics.reportNonFatal(e, "failed to resolve WebView size category")
        null
    }
}
