/*
 * Builds a UiTraceWrapper for a trace id by creating a fresh cache model that carries that id,
 * then asking each injected factory for the trace's companion objects.
 */
package com.instabug.apm.uitrace

import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.uitrace.uihangs.UiHangHandler
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceEventListener
import com.instabug.library.factory.Factory
import com.instabug.library.factory.ParameterizedFactory

internal class UiTraceWrapperFactory(
        private val webViewTraceListenerFactory: ParameterizedFactory<WebViewTraceEventListener?, Long>?,
        private val powerManagementCallbackFactory: ParameterizedFactory<UiTracePowerManagementCallback, UiTraceCacheModel>,
        private val uiHangsHandlerFactory: Factory<UiHangHandler>
) : ParameterizedFactory<UiTraceWrapper, Long> {
    override fun create(type: Long): UiTraceWrapper {
        val cacheModel = UiTraceCacheModel().apply {
            id = type
        }

        // The same cache model goes to the power callback factory, so battery and power-save
        // updates land in this wrapper's model; a null listener factory gives no web view
        // listener.
        return UiTraceWrapper(cacheModel,
                webViewTraceListenerFactory?.create(cacheModel.id),
                powerManagementCallbackFactory.create(cacheModel),
                uiHangsHandlerFactory.create()
        )
    }
}
