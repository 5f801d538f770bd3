/*
 * Adds an app flow and execution trace section to a session's JSON when the session's metadata
 * reports any. addToJsonObject compares the metadata totals with the traces and flows cached on
 * the model to split dropped items into store-limit and request-limit counts. It maps both cached
 * lists through the injected mappers and writes everything into one nested "ts" object.
 */
package com.instabug.apm.appflow

import com.instabug.apm.appflow.model.AppFlowCacheModel
import com.instabug.apm.cache.model.ExecutionTraceCacheModel
import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.cache.model.SessionMetaData
import com.instabug.apm.networking.mapping.sessions.SessionFeatureJsonFiller
import com.instabug.library.map.Mapper
import com.instabug.library.util.extenstions.plus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class SessionAppFlowAndExecutionTraceJsonFiller(
    private val appFlowMapper: Mapper<List<AppFlowCacheModel>, JSONArray?>,
    private val executionTraceMapper: Mapper<List<ExecutionTraceCacheModel>, JSONArray?>,
) : SessionFeatureJsonFiller {

    /**
     * Only cached flows and the two metadata totals are summed; cached execution traces are not
     * counted.
     */
    private fun hasAppFlowsOrExecutionTraces(metaData: SessionMetaData, cachedAppFlowsCount: Int): Boolean {
        return metaData.run {
            cachedAppFlowsCount + appFlowTotalCount + executionTracesTotalCount > 0
        }
    }

    @Throws(JSONException::class)
    override fun addToJsonObject(
        model: SessionCacheModel,
        sessionJsonObject: JSONObject,
    ) {
        // Sessions without metadata get no section at all.
        val metaData = model.sessionMetaData ?: return

        if (hasAppFlowsOrExecutionTraces(metaData, model.appFlows?.size ?: 0)) {

            // Pair of (dropped beyond the request limit, dropped by the request limit), (0, 0) when nothing was dropped
            val traceDrops = metaData.executionTracesTotalCount
                .let { if (it <= 0) null else it }
                .let { total ->
                    total?.minus(model.executionTraces?.size ?: 0)
                        ?.let { if (it <= 0) null else it }
                        ?.let { Pair(it, metaData.executionTracesDroppedCount).takeIf { (total, dropLimit) -> total >= dropLimit } }
                        ?.let { (total, dropLimit) -> Pair(total - dropLimit, dropLimit) }
                        ?: Pair(0, 0)
                } ?: Pair(0, 0)
            // For example, a total of 10, 4 cached traces and 2 request-limit drops leave 6
            // missing, split as 4 by store limit and 2 by request limit. A non-positive total, a
            // non-positive missing count, or drops above the missing count give (0, 0).
            val (tracesDroppedByStoreLimit, _) = traceDrops

            val flowDrops = metaData.appFlowTotalCount
                .let { total -> if (total <= 0) null else total }
                .let { total ->
                    total?.minus(model.appFlows?.size ?: 0)
                        ?.let { if (it <= 0) null else it }
                        ?.let { Pair(it, metaData.appFlowDroppedCountRequestLimit).takeIf { (total, dropLimit) -> total >= dropLimit } }
                        ?.let { (total, dropLimit) -> Pair(total - dropLimit, dropLimit) }
                        ?: Pair(0, 0)
                } ?: Pair(0, 0)
            // Flows are split the same way, using appFlowDroppedCountRequestLimit.
            val (flowsDroppedByStoreLimit, _) = flowDrops

            val droppedByRequestLimit = traceDrops.second + flowDrops.second

            // Mapped traces are the left operand of the imported plus and mapped flows the right;
            // the result may be null.
            val tracesJson = model.executionTraces.run(executionTraceMapper::map) + model.appFlows.run(appFlowMapper::map)

            // The "ts" object is put whenever the check above passes, even if every key inside it
            // is then skipped.
            sessionJsonObject.put(TRACES, JSONObject().apply {

                if (tracesDroppedByStoreLimit + flowsDroppedByStoreLimit > 0) put(TRACES_DROPPED_STORE_LIMIT, tracesDroppedByStoreLimit + flowsDroppedByStoreLimit)

                if (droppedByRequestLimit > 0) put(TRACES_DROPPED_REQUEST_LIMIT, droppedByRequestLimit)

                // A null or empty mapped array leaves the list key out.
                tracesJson?.let { if (it.length() > 0) it else null }?.let { put(TRACES_LIST, it) }

            })
        }
    }

    companion object {
        private const val TRACES = "ts"
        private const val TRACES_DROPPED_STORE_LIMIT = "dcsl"
        private const val TRACES_DROPPED_REQUEST_LIMIT = "dcrl"
        private const val TRACES_LIST = "tl"
    }
}
