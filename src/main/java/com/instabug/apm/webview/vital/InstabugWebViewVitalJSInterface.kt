/*
 * Connects a WebView page to native code through a JavaScript bridge that reports three page
 * metrics and script errors. attach registers this object under the JavaScript name IBGVitals, and
 * listenToWebVitals stores a listener and runs a script that loads the web-vitals library and
 * calls back through that name. Each metric callback forwards its value to the stored listener,
 * and onError reports a non-fatal. Both entry points act only when JavaScript is enabled and the
 * OS is at least O, and the script's calls reach this object only after attach has registered it.
 */
package com.instabug.apm.webview.vital

import android.annotation.SuppressLint
import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.util.DeviceStateProvider

internal class InstabugWebViewVitalJSInterface : InstabugWebVitalsEventListener {

    /**
     * Stays null until listenToWebVitals passes its gate, so metric callbacks that arrive earlier
     * are dropped. A later call replaces the previous listener.
     */
    private var listener: InstabugWebVitalsEventListener? = null

    /** Add JS interface to WebView */
    @SuppressLint("AddJavascriptInterface")
    fun attach(webView: WebView): Boolean = webView.run {
        // Returns false and leaves the WebView untouched when either condition fails. This is the
        // same gate that listenToWebVitals uses.
        if (settings.javaScriptEnabled && DeviceStateProvider.getOSVersion() >= Build.VERSION_CODES.O) {
            addJavascriptInterface(this@InstabugWebViewVitalJSInterface, "IBGVitals")
            true
        } else
            false
    }

    /** inject JS into WebView */
    fun listenToWebVitals(webView: WebView, listener: InstabugWebVitalsEventListener) {
        // When the gate fails, no listener is stored and no script runs, so the callbacks stay
        // silent.
        if (webView.settings.javaScriptEnabled && DeviceStateProvider.getOSVersion() >= Build.VERSION_CODES.O) {
            this.listener = listener
            // The result callback is null, so nothing is returned to native code here. The script
            // runs inside the current page and appends to its document head, so it affects only
            // the page loaded at this moment.
            webView.evaluateJavascript(vitalsScript, null)
        }
    }

    /**
     * Only methods with this annotation are callable from page JavaScript. WebView invokes them on
     * its own background thread, not the main thread, so the listener must tolerate that.
     */
    @JavascriptInterface
    override fun onFid(value: Double) {
        listener?.onFid(value)
    }

    @JavascriptInterface
    override fun onCls(value: Double) {
        listener?.onCls(value)
    }

    @JavascriptInterface
    override fun onLCP(value: Double) {
        listener?.onLCP(value)
    }

    /**
     * This callback is not part of the listener interface. The page's message becomes both the
     * exception text and the log message.
     */
    @JavascriptInterface
    fun onError(message: String) {
        IBGDiagnostics.reportNonFatalAndLog(
            Exception(message),
            message,
            "IBG-APM"
        )
    }

    /**
     * Script that loads the web-vitals library and reports its metrics to the IBGVitals interface.
     */
    companion object {
        /**
         * On load, the script registers each metric with reportAllChanges, so a callback may fire
         * repeatedly as the value changes. A missing function, a missing library object, or a
         * failed script download each produces one onError call.
         */
        private val vitalsScript = """
                  (function() {

                    var script = document.createElement('script');
                    // pinned to version 4.0.0 for stability 
                    script.src = 'https://unpkg.com/web-vitals@4.0.0/dist/web-vitals.iife.js';

                    script.onload = function() {
                      // IMPORTANT: Check *again* after our script loads, in case it overwrote or failed.
                      if (window.webVitals) { // Does the webVitals object exist?

                        // Check specifically for each function before calling it
                        if (typeof window.webVitals.onCLS === 'function') {
                          window.webVitals.onCLS(function(vital) { IBGVitals.onCls(vital.value); }, { reportAllChanges: true });
                        } else {
                          IBGVitals.onError('IBGVitals: webVitals.onCLS is not a function after script load.');
                        }

                        if (typeof window.webVitals.onFID === 'function') {
                          window.webVitals.onFID(function(vital) { IBGVitals.onFid(vital.value); }, { reportAllChanges: true });
                        } else {
                          IBGVitals.onError('IBGVitals: webVitals.onFID is not a function after script load.'); // Log the specific error
                        }

                        if (typeof window.webVitals.onLCP === 'function') {
                          window.webVitals.onLCP(function(vital) { IBGVitals.onLCP(vital.value); }, { reportAllChanges: true });
                        } else {
                          IBGVitals.onError('IBGVitals: webVitals.onLCP is not a function after script load.');
                        }

                      } else {
                        IBGVitals.onError('IBGVitals: window.webVitals object not found after script load.');
                      }
                    };

                    script.onerror = function() {
                       // Handle case where the script *itself* fails to load (network error, etc)
                       IBGVitals.onError('IBGVitals: Failed to load web-vitals script from unpkg.');
                       
                    };

                    document.head.appendChild(script);
                  })();
            """.trimIndent()
    }
}
