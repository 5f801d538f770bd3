/*
 * Applies WebView trace enablement requests and keeps dispatcher registrations in step with the
 * configuration, with every public call doing its work on the injected executor.
 * registerWebViewEventListener adds a listener to WebViewEventDispatcher and to a weakly held
 * local set only while traces are enabled. setSDKEnabled checks a chain of APM, UI trace and
 * screen loading prerequisites before storing the value. After the value is stored, or on
 * onStateChanged, a disabled state clears the handler's data and unregisters every tracked
 * listener.
 */
package com.instabug.apm.webview.webview_trace.manager

import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.di.Provider
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.webview.dispatch.WebViewEventDispatcher
import com.instabug.apm.webview.dispatch.WebViewEventListener
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurationProvider
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceEventListener
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceHandler
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executor

/**
 * This class is responsible for managing the WebViewTrace SDK setup and api calls
 */
internal class WebViewTraceManagerImpl(
    private val webViewTraceConfigurations: WebViewTraceConfigurationProvider,
    private val apmConfigurations: APMConfigurationProvider,
    private val handler: Provider<WebViewTraceHandler?>,
    private val logger: Provider<Logger>,
    private val executor: Executor,
) : WebViewTraceManager {

    /**
     * Weak keys let a listener that is no longer referenced elsewhere drop out without an explicit
     * unregister; the set records what this manager added to WebViewEventDispatcher so it can
     * remove them when traces turn off.
     */
    private val listeners =
            Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<WebViewEventListener, Boolean>()))

    override fun registerWebViewEventListener(listener: WebViewTraceEventListener) {
        executor.execute {
            // The enabled check runs on the executor, so it reflects the configuration at
            // execution time, after any setSDKEnabled call queued earlier.
            if (webViewTraceConfigurations.enabled) {
                WebViewEventDispatcher += listener
                listeners.add(listener)
            }
        }
    }

    override fun unregisterWebViewEventListener(listener: WebViewTraceEventListener) {
        executor.execute {
            WebViewEventDispatcher -= listener
            listeners.remove(listener)
        }
    }

    override fun setSDKEnabled(isEnabled: Boolean) {
        executor.execute {
            // Prerequisites are checked in this order and only the first failing one is logged;
            // the value is stored only when every check passes.
            when {
                !apmConfigurations.isAPMFeatureAvailable() -> {
                    logger().e("setWebViewsEnabled wasn\u2019t called as the feature seems to be disabled for your company on Instabug. Please contact Instabug\u2019s support team from your dashboard for more information.")
                }
                !apmConfigurations.isAPMSdkEnabled() -> {
                    logger().e("setWebViewsEnabled wasn't called. Please make sure to enable APM first by following the instructions at this link: https://docs.instabug.com/reference#enable-or-disable-apm")
                }
                !apmConfigurations.isUiTraceSdkEnabled() -> {
                    logger().e("setWebViewsEnabled wasn't called. Please make sure to enable Auto UI Traces first by following the instructions at this link: https://docs.instabug.com/reference/enable-or-disable-auto-ui-trace")
                }
                !apmConfigurations.isUiLoadingMetricsFeatureEnabled() -> {
                    logger().e("setWebViewsEnabled wasn\u2019t called as the feature seems to be disabled for your Instabug company account. Please contact support for more information.")
                }
                !apmConfigurations.isUiLoadingMetricsSdkEnabled() -> {
                    logger().e("setWebViewsEnabled wasn't called. Please make sure to enable Screen Loading first by following the instructions at this link: https://docs.instabug.com/reference/enable-or-disable-screen-loading")
                }
                !webViewTraceConfigurations.featureEnabled -> {
                    logger().e("setWebViewsEnabled wasn\u2019t called as the feature seems to be disabled for your Instabug company account. Please contact support for more information.")
                }
                else -> {
                    setWebViewTracesSdkEnabledValue(isEnabled)
                }
            }
        }
    }

    override fun onStateChanged() {
        executor.execute {
            onStateChangeSynchronous()
        }
    }

    private fun setWebViewTracesSdkEnabledValue(isEnabled: Boolean) {
        // The new value is stored before the state check so that disabling immediately clears
        // stored data and listeners.
        webViewTraceConfigurations.setSdkEnabled(isEnabled)
        onStateChangeSynchronous()
    }

    /**
     * Acts only on the disabled state; listeners removed here are not re-added when traces are
     * enabled again.
     */
    private fun onStateChangeSynchronous() {
        if (!webViewTraceConfigurations.enabled) {
            handler()?.clearAll()
            listeners.forEach {
                WebViewEventDispatcher -= it
            }
            listeners.clear()
        }
    }
}
