/*
 * Turns an attribute insertion model into a ContentValues row that holds its owning flow id, its
 * key and its value, ready for a database insert.
 */
package com.instabug.apm.appflow.map

import android.content.ContentValues
import com.instabug.apm.appflow.model.AppFlowAttributeInsertionCacheModel
import com.instabug.library.map.Mapper

internal class AppFlowAttributeContentValuesMapper :
    Mapper<AppFlowAttributeInsertionCacheModel, ContentValues> {

    override fun map(from: AppFlowAttributeInsertionCacheModel): ContentValues =
        ContentValues().apply {
            put("flow_id", from.flowId)
            put("key", from.key)
            put("value", from.value)
        }
}
