package com.instabug.library.util

import com.instabug.library.model.Report
import com.instabug.library.model.State
import org.json.JSONObject

object ReportHelper {
    /** The user attributes a report adds, as the JSON string a [State] keeps. */
    @JvmStatic
    fun getUserAppendedAttributes(attributes: HashMap<String, String>): String = JSONObject(attributes as Map<*, *>).toString()

    @JvmStatic
    fun update(state: State, report: Report) = state.updateFromReport(report)
}
