/*
 * Copies data from a Report into a State. Tags and user attributes are copied as metadata; console
 * logs, user data and file attachments go through a second step. dropLogs resets the log-like
 * fields instead.
 */
package com.instabug.library.util

import android.net.Uri
import com.instabug.library.Feature
import com.instabug.library.Instabug
import com.instabug.library.core.InstabugCore
import com.instabug.library.model.ConsoleLog
import com.instabug.library.model.Report
import com.instabug.library.model.State
import org.json.JSONException

@Throws(JSONException::class)
private fun State.appendConsoleLogs(reportConsoleLogs: MutableList<ConsoleLog>) {
    appendConsoleLogs(reportConsoleLogs.map { it.toJson() })
}

private fun State.appendUserAttributes(attributes: HashMap<String, String>) {
    userAttributes = ReportHelper.getUserAppendedAttributes(attributes)
}

private fun State.appendUserData(reportUserData: String?) {
    // When the USER_DATA feature is not enabled, the State keeps its existing userData.
    if (reportUserData != null && InstabugCore.getFeatureState("USER_DATA") == Feature.State.ENABLED) {
        userData = reportUserData
    }
}

internal fun State.dropLogs() {
    // Log fields are reset to the empty JSON array string "[]", not to null.
    networkLogs = "[]"
    instabugLog = "[]"
    clearConsoleLogs()
    clearUserSteps()
    userEvents = "[]"
}

/**
 * Not a State extension: each Uri/name pair is registered globally through
 * Instabug.addFileAttachment, a side effect outside the State.
 */
private fun updateAttachments(attachments: Map<Uri, String>) {
    attachments.forEach {
        Instabug.addFileAttachment(it.key, it.value)
    }
}

@Throws(JSONException::class)
internal fun State.updateFromReport(report: Report) {
    // Metadata is applied first, so a JSONException from console-log conversion propagates after
    // the tags and attributes have already been written.
    updateStateMetadataFromReport(report)
    updateStateLogsAndAttachmentsFromReport(report)
}

@Throws(JSONException::class)
internal fun State.updateStateLogsAndAttachmentsFromReport(report: Report) {
    appendConsoleLogs(report.consoleLog)
    appendUserData(report.userData)
    updateAttachments(report.fileAttachments)
}

private fun State.appendTags(reportTags: MutableList<String>) {
    // For existing tags "a" and report tags ["b","c"], the result is "a, b, c". If the existing
    // tags are null or blank, they become "b, c".
    val repoTags = reportTags.joinToString(", ")
    tags = if (tags.isNullOrBlank())
        repoTags
    else
        "$tags, $repoTags"
}

internal fun State.updateStateMetadataFromReport(report: Report) {
    appendTags(report.tags)
    appendUserAttributes(report.userAttributes)
}
