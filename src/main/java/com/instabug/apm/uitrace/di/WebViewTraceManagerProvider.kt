/*
 * Resolves the web view trace manager from ServiceLocator on every invocation and keeps no
 * instance itself.
 */
package com.instabug.apm.uitrace.di

import com.instabug.apm.di.Provider
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.webview.webview_trace.manager.WebViewTraceManager

class WebViewTraceManagerProvider : Provider<WebViewTraceManager> {

    override fun invoke(): WebViewTraceManager {
        return ServiceLocator.getWebViewTraceManager()
    }
}
