/*
 * Lists the vital keys kept when vitals are serialized for the cache.
 */
package com.instabug.apm.webview.webview_trace.model

internal val VitalEvents = arrayOf("lcp_mus", "cls", "fid_mus")
