/*
 * Collects Compose span events in memory for each composable instance and persists each finished
 * model through ComposeSpansHandler. addEvent builds a key from the event id and composable name.
 * CompositionStarted saves any earlier model under that key and opens a new one. Later phase
 * events are recorded into the open model. RenderingEnded or Dispose saves the model to disk under
 * the current session id.
 */
package com.instabug.apm.compose.compose_spans

import com.instabug.apm.compose.compose_spans.configuration.ComposeSpansConfigurationProvider
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansHandler
import com.instabug.apm.compose.compose_spans.model.ComposeSpanEvent
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.compose.compose_spans.model.ComposeSpansModel
import com.instabug.apm.handler.session.SessionHandler
import com.instabug.library.map.Mapper
import com.instabug.library.util.collections.LimitedLinkedHashmap

internal class ComposeSpansEventsRepositoryImpl(
    private val handler: ComposeSpansHandler,
    private val sessionHandler: SessionHandler,
    private val mapper: Mapper<ComposeSpansModel, ComposeSpansCacheModel?>,
    private val nameSanitizer: Mapper<String, String?>,
    private val configurationProvider: ComposeSpansConfigurationProvider
) : ComposeSpansEventsRepository {
    companion object {
        private const val COMPOSE_SCREENS_MAX_SIZE = 50
    }

    /**
     * Open models keyed by id and name, bounded to 50 entries by LimitedLinkedHashmap.
     */
    private val eventsMap: MutableMap<String, ComposeSpansModel> = LimitedLinkedHashmap(COMPOSE_SCREENS_MAX_SIZE)

    override fun addEvent(event: ComposeSpanEvent) {
        val key: String = getKey(event)
        when (event) {
            is ComposeSpanEvent.CompositionStarted -> {
                // Saving first means a repeated start for the same key stores the earlier model
                // instead of overwriting it.
                saveModelToDiskAndDeleteItFromMemory(key)
                createNewModel(key, event)
                addEventToMemory(key, event)
            }

            is ComposeSpanEvent.Dispose -> saveModelToDiskAndDeleteItFromMemory(key)

            is ComposeSpanEvent.RenderingEnded -> {
                // Rendering end is recorded before saving, so the stored model includes its
                // timing.
                addEventToMemory(key, event)
                saveModelToDiskAndDeleteItFromMemory(key)
            }

            else -> addEventToMemory(key, event)
        }
    }

    /**
     * For example, id 7 and name Home give the key 7-Home.
     */
    private fun getKey(event: ComposeSpanEvent) = "${event.id}-${event.composableName}"

    private fun saveModelToDiskAndDeleteItFromMemory(key: String) = removeModelFromMemory(key)?.let { spansModel ->
        saveToDisk(spansModel)
    }

    private fun removeModelFromMemory(key: String): ComposeSpansModel? {
        return eventsMap.remove(key)
    }

    /**
     * An event whose key has no open model is ignored. This covers a composable that never
     * started, one already saved, or one whose name the sanitizer rejected.
     */
    private fun addEventToMemory(key: String, event: ComposeSpanEvent) {
        eventsMap[key]?.apply {
            set(event.eventId, event.timeCapture)
        }
    }

    private fun saveToDisk(spansModel: ComposeSpansModel) {
        // When the mapper returns null, the model is dropped without saving.
        val cacheModel = mapper.map(spansModel)
            ?: return

        handler.save(model = cacheModel, sessionId = sessionHandler.getCurrentSession()?.id)
    }

    private fun createNewModel(key: String, event: ComposeSpanEvent.CompositionStarted) {
        // A null sanitized name creates no model, so later events under this key are ignored by
        // addEventToMemory.
        nameSanitizer.map(event.composableName)?.let { screenName ->
            eventsMap[key] = ComposeSpansModel(
                composableName = screenName,
                shouldShowAsScreen = event.showAsScreen && configurationProvider.screenLoadingSegmentationEnabled,
                startTimestampMicros = event.timeCapture.timeStampMicro
            )
        }
    }
}
