/*
 * Converts a flow insertion model into a ContentValues row with the flow name, its two start times
 * in microseconds, its launch and session ids and its background flag.
 */
package com.instabug.apm.appflow.map

import android.content.ContentValues
import com.instabug.apm.appflow.model.AppFlowInsertionCacheModel
import com.instabug.library.map.Mapper

internal class AppFlowContentValuesMapper : Mapper<AppFlowInsertionCacheModel, ContentValues> {

    override fun map(from: AppFlowInsertionCacheModel): ContentValues =
        ContentValues().apply {
            put("name", from.name)
            put("start_time_stamp_mu", from.timeStampMicro)
            put("start_time_mu", from.timeMicro)

            // The two session ids may be null and are stored as null columns.
            put("app_launch_id", from.appLaunchId)
            put("apm_session_id", from.apmSessionId)
            put("first_core_session_id", from.coreSessionId)
            put("is_background", from.isBackground)
        }
}
