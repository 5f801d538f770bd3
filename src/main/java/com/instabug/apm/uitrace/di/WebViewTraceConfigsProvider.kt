/*
 * Supplies the web view trace configuration provider by looking it up from ServiceLocator each
 * time it is invoked.
 */
package com.instabug.apm.uitrace.di

import com.instabug.apm.di.Provider
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurationProvider

internal class WebViewTraceConfigsProvider: Provider<WebViewTraceConfigurationProvider> {
    override fun invoke(): WebViewTraceConfigurationProvider {
        return ServiceLocator.getWebViewTraceConfigurationProvider()
    }
}
