/*
 * Wraps a web view listener factory so a listener is produced for a UI trace id only under the
 * current web view configuration, and each produced listener is handed to the web view trace
 * manager. Both providers are queried on every create call.
 */
package com.instabug.apm.uitrace

import com.instabug.apm.di.Provider
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurationProvider
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceEventListener
import com.instabug.apm.webview.webview_trace.manager.WebViewTraceManager
import com.instabug.library.factory.ParameterizedFactory

internal class WebViewTraceListenerFactoryUiTraceDecorator(
        private val webViewTraceListenerParametrizedFactory: ParameterizedFactory<WebViewTraceEventListener, Long>,
        private val webViewConfigurationProvider: Provider<WebViewTraceConfigurationProvider>,
        private val webViewTraceManagerProvider: Provider<WebViewTraceManager>
) : ParameterizedFactory<WebViewTraceEventListener?, Long> {

    // Creates a listener only when web view tracing is enabled and registers it with the manager
    override fun create(type: Long): WebViewTraceEventListener? {
        return webViewTraceListenerParametrizedFactory.takeIf {
            // A null configuration counts as disabled, so create returns null.
            webViewConfigurationProvider()?.enabled ?: false
        }?.create(type)?.apply {
            // If the manager provider returns null, the listener is still returned but not
            // registered.
            webViewTraceManagerProvider()?.registerWebViewEventListener(this)
        }
    }
}
