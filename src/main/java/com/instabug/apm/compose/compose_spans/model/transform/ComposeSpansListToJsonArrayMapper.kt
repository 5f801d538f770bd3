/*
 * Builds a JSON array from cached composable traces. Each model with non-empty span JSON becomes
 * an object holding its name and its parsed span array, and models without spans are skipped.
 * Screen-loading fields are added only when segmentation is enabled in the configuration and the
 * model is shown as a screen.
 */
package com.instabug.apm.compose.compose_spans.model.transform

import com.instabug.apm.compose.compose_spans.configuration.ComposeSpansConfigurationProvider
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.di.Provider
import com.instabug.library.map.Mapper

import org.json.JSONArray
import org.json.JSONObject

internal class ComposeSpansListToJsonArrayMapper(
    private val configurationProvider: Provider<ComposeSpansConfigurationProvider?>
) : Mapper<List<ComposeSpansCacheModel>?, JSONArray?> {

    /**
     * A null configuration counts as segmentation off, and a null or empty list gives null.
     * runCatching makes any exception, such as a malformed spans string, return null for the whole
     * list.
     */
    override fun map(from: List<ComposeSpansCacheModel>?): JSONArray? = runCatching {
        (configurationProvider()?.screenLoadingSegmentationBeEnabled ?: false)
            .let { isSegmentationEnabled ->
                return@let from
                    ?.takeIf { it.isNotEmpty() }
                    ?.mapNotNull { toJsonObject(it, isSegmentationEnabled) }
                    ?.let { JSONArray(it) }
            }
    }.getOrNull()

    private fun toJsonObject(
        model: ComposeSpansCacheModel,
        shouldAddSegmentationData: Boolean
    ): JSONObject? {
        return model.spansJsonString?.takeIf { it.isNotEmpty() }?.let {
            JSONObject().apply {
                put("n", model.name)

                if (shouldAddSegmentationData) {
                    fillScreenLoadingSegmentationData(model, this)
                }

                put("stgs", JSONArray(model.spansJsonString))
            }
        }
    }

    private fun fillScreenLoadingSegmentationData(
        model: ComposeSpansCacheModel,
        jsonObject: JSONObject?
    ): JSONObject? = jsonObject?.takeIf { model.shouldShowAsScreen }?.apply {
        // isl is written only here, after the shouldShowAsScreen check, so it is always true when
        // present.
        put(
            "isl",
            model.shouldShowAsScreen
        )
        put("st", model.startTimestampMicros)
        put("dmus", model.durationMicros)
    }
}
