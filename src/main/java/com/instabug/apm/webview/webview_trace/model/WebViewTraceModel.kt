/*
 * Holds the in-progress trace of one web view within a UI trace, filled in piece by piece through
 * its mutable fields and compared by value across all of them. isValid and isSizeResolved report
 * which pieces are known yet. The cache mapper needs the same four fields that isValid checks
 * before it can produce a row.
 */
package com.instabug.apm.webview.webview_trace.model

import com.instabug.apm.model.EventTimeMetricCapture

internal class WebViewTraceModel(

    val uiTraceId: Long,

    var url: String? = null,

    val firstEventTimeCapture: EventTimeMetricCapture? = null,

    var lastEventTimeCapture: EventTimeMetricCapture? = null,

    var isFullScreen: Boolean? = null,

    var vitals: Map<String, Double>? = null
) {

    /**
     * True once every field the cache mapper requires is set; vitals are optional and are not
     * checked.
     */
    val isValid: Boolean
        get() =
            url != null &&
                    firstEventTimeCapture != null &&
                    lastEventTimeCapture != null &&
                    isFullScreen != null

    /**
     * Only says whether full screen has been decided, regardless of url or time captures.
     */
    val isSizeResolved: Boolean
        get() = isFullScreen != null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WebViewTraceModel) return false

        if (uiTraceId != other.uiTraceId) return false
        if (url != other.url) return false
        if (firstEventTimeCapture != other.firstEventTimeCapture) return false
        if (lastEventTimeCapture != other.lastEventTimeCapture) return false
        if (isFullScreen != other.isFullScreen) return false
        if (vitals != other.vitals) return false

        return true
    }

    /**
     * Uses the same fields as equals, with 0 for each null, so equal models hash equally. Changing
     * a var field changes the hash, so a model kept in a hash-based collection should not be
     * mutated while there.
     */
    override fun hashCode(): Int {
        var result = uiTraceId.hashCode()
        result = 31 * result + (url?.hashCode() ?: 0)
        result = 31 * result + (firstEventTimeCapture?.hashCode() ?: 0)
        result = 31 * result + (lastEventTimeCapture?.hashCode() ?: 0)
        result = 31 * result + (isFullScreen?.hashCode() ?: 0)
        result = 31 * result + (vitals?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "WebViewTraceModel(uiTraceId=$uiTraceId," +
                " url=$url," +
                " firstEventTimeCapture=$firstEventTimeCapture," +
                " lastEventTimeCapture=$lastEventTimeCapture," +
                " isFullScreen=$isFullScreen," +
                " vitals=$vitals" +
                ")"
    }
}
