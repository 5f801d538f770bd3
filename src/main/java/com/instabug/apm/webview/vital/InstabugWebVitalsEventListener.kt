package com.instabug.apm.webview.vital

/** Receives the web vitals a page reports through the JS interface. */
interface InstabugWebVitalsEventListener {
    fun onFid(value: Double)
    fun onCls(value: Double)
    fun onLCP(value: Double)
}
