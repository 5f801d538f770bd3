/*
 * Reads a cursor of flow rows joined with their attributes and folds it into one model per flow.
 * Consecutive rows that share an id count as the same flow. The first such row builds the model,
 * and every row, including that first one, may add one key and value pair to that flow's attribute
 * map.
 */
package com.instabug.apm.appflow.map

import android.database.Cursor
import com.instabug.apm.appflow.model.AppFlowCacheModel
import com.instabug.library.parse.Parser
import com.instabug.library.util.extenstions.getBoolean

internal class AppFlowCursorParser : Parser<Cursor?, List<AppFlowCacheModel>?> {

    /**
     * A null cursor, or one with no rows, yields null rather than an empty list.
     */
    override fun parse(source: Cursor?): List<AppFlowCacheModel>? = source
        ?.takeIf { it.moveToFirst() }
        ?.let {
            mutableListOf<AppFlowCacheModel>().apply {
                // Each of these lookups throws if the cursor lacks that column, so the query must
                // select all of them.
                val indexId =
                    it.getColumnIndexOrThrow("id")

                val indexName =
                    it.getColumnIndexOrThrow("name")
                val indexStartTimeStampMicro =
                    it.getColumnIndexOrThrow("start_time_stamp_mu")
                val indexStartTimeMicro =
                    it.getColumnIndexOrThrow("start_time_mu")
                val indexEndTimeMicro =
                    it.getColumnIndexOrThrow("end_time_mu")
                val indexEndReason =
                    it.getColumnIndexOrThrow("end_reason")
                val indexIsBackground =
                    it.getColumnIndexOrThrow("is_background")
                val indexFirstCoreSessionId =
                    it.getColumnIndexOrThrow("first_core_session_id")

                val indexInnerAppFlowAttributeKey =
                    it.getColumnIndexOrThrow("key")
                val indexInnerAppFlowAttributeValue =
                    it.getColumnIndexOrThrow("value")

                // Starts at -1 so that the first row opens a new flow. Rows of one flow must be
                // adjacent, because each id is compared only with the row just before it.
                var lastId = -1L
                var flowAttributes: HashMap<String, String>? = null

                do {
                    val id = it.getLong(indexId)

                    if (lastId != id) {
                        // The new map is passed to the model before it is filled, so later puts
                        // into it show up in that model's attributes. Example: rows (1, key a),
                        // (1, key b) and (2, null key) give flow 1 with a and b, and flow 2 with
                        // no attributes.
                        flowAttributes = HashMap()

                        // When the end time column is null, endTimeMicro is set to null instead of
                        // the number the cursor would return.
                        add(
                            AppFlowCacheModel(
                                name = it.getString(indexName),
                                startTimeStampMicro = it.getLong(indexStartTimeStampMicro),
                                startTimeMicro = it.getLong(indexStartTimeMicro),
                                endTimeMicro = it.getLong(indexEndTimeMicro)
                                    .takeUnless { _ -> it.isNull(indexEndTimeMicro) },
                                endReason = it.getInt(indexEndReason),
                                isBackground = it.getBoolean(indexIsBackground),
                                firstCoreSessionId = it.getString(indexFirstCoreSessionId),
                                attributes = flowAttributes
                            )
                        )

                        lastId = id
                    }

                    // Attribute can have null key, in such a case, no need to put it in the memory
                    it.getString(indexInnerAppFlowAttributeKey)?.let { attributeName ->
                        it.getString(indexInnerAppFlowAttributeValue)?.let { attributeValue ->
                            flowAttributes?.put(attributeName, attributeValue)
                        }
                    }
                } while (it.moveToNext())


            }
        }
}
