/*
 * Adds a UI trace section to a session's JSON: cached UI traces are mapped to an array, and
 * dropped-trace counters for UI and web view traces are copied from the session metadata.
 * addToJsonObject decides whether the section exists at all, and the private extension helpers
 * only fill counters into the object it builds. Zero counters and missing metadata add no keys.
 */
package com.instabug.apm.uitrace

import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.networking.mapping.sessions.SessionFeatureJsonFiller
import com.instabug.apm.networking.mapping.uitrace.UiTraceMapper
import org.json.JSONObject

internal class UiTraceSessionFeatureJsonFiller(
        private val mapper: UiTraceMapper
) : SessionFeatureJsonFiller {

    private fun SessionCacheModel.fillDroppedCounts(result: JSONObject) {
        fillUiTracesDroppedCounts(result)
        fillWebViewTracesDroppedCounts(result)
    }

    private fun SessionCacheModel.fillUiTracesDroppedCounts(result: JSONObject) {
        val sessionMetaData = sessionMetaData ?: return

        sessionMetaData.uiTracesDroppedCount.takeIf { it != 0 }?.let {
            result.put(UI_TRACES_DROPPED_CARD_LIMIT, it)
        }

        // The metadata derives the store-limit count from the number of UI traces held in the
        // model, and a null list counts as zero.
        sessionMetaData.getUiTracesDroppedCountStoreLimit(uiTraces?.size ?: 0).takeIf { it != 0 }?.let {
            result.put(UI_TRACES_DROPPED_STORE_LIMIT, it)
        }
    }

    private fun SessionCacheModel.fillWebViewTracesDroppedCounts(result: JSONObject) {
        val sessionMetaData = sessionMetaData ?: return

        sessionMetaData.webViewTracesDroppedCountRequestLimit.takeIf { it != 0 }?.let {
            result.put(WEB_VIEW_TRACES_DROPPED_CARD_LIMIT, it)
        }

        // Same pattern as the UI traces, but the store-limit count comes from the model's total
        // web view trace count rather than a list size.
        sessionMetaData.getWebViewTracesDroppedCountStoreLimit(webViewTraceTotalCount).takeIf { it != 0 }?.let {
            result.put(WEB_VIEW_TRACES_DROPPED_STORE_LIMIT, it)
        }
    }

    override fun addToJsonObject(model: SessionCacheModel, sessionJsonObject: JSONObject) {
        val uiTraceJSONArray = model.uiTraces
                ?.takeIf { it.isNotEmpty() }
                ?.let { mapper.toJsonArray(it) }

        // The section is written when the metadata reports a positive total or the mapped list
        // exists. For example, a total of 3 with an empty trace list still gives a section,
        // holding only the non-zero counters.
        val hasFeatureData = (model.sessionMetaData?.uiTracesTotalCount ?: 0) > 0 || uiTraceJSONArray != null

        // When neither condition holds, sessionJsonObject is left untouched, and web view dropped
        // counts are not written either.
        if (hasFeatureData) {
            JSONObject()
                    .apply {
                        model.fillDroppedCounts(this)
                        uiTraceJSONArray?.let { put(UI_TRACES_LIST, it) }
                    }.run {
                        sessionJsonObject.put(UI_TRACES_SESSION_FEATURE_KEY, this)
                    }
        }

    }

    companion object {
        private const val UI_TRACES_SESSION_FEATURE_KEY = "uis"
        private const val UI_TRACES_DROPPED_CARD_LIMIT = "dcrl"
        private const val UI_TRACES_DROPPED_STORE_LIMIT = "dcsl"
        private const val WEB_VIEW_TRACES_DROPPED_CARD_LIMIT = "wv_dcrl"
        private const val WEB_VIEW_TRACES_DROPPED_STORE_LIMIT = "wv_dcsl"
        private const val UI_TRACES_LIST = "uil"
    }
}
