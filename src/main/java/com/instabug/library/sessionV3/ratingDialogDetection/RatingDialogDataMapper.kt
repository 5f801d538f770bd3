/*
 * Turns RatingDialogData into a JSON string with short keys and leaves out the keyboard duration
 * key when it is null.
 */
package com.instabug.library.sessionV3.ratingDialogDetection

import com.instabug.library.map.Mapper
import org.json.JSONObject

internal class RatingDialogDataMapper : Mapper<RatingDialogData, String> {
    override fun map(from: RatingDialogData): String {
        return JSONObject().apply {
            put("etmus", from.endTimeStampMicros)
            put("dmus", from.dialogDurationMicros)
            from.keyboardDurationMicros?.let { put("kdmus", it) }
        }.toString()
    }
}
