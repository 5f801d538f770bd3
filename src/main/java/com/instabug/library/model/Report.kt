package com.instabug.library.model

import android.net.Uri

/** What the app adds to a report when it is created: tags, console logs, user data and attributes, files. */
class Report {
    val tags: MutableList<String> = ArrayList()
    val consoleLog: MutableList<ConsoleLog> = ArrayList()
    var userData: String? = null
    val userAttributes: HashMap<String, String> = HashMap()
    val fileAttachments: MutableMap<Uri, String> = LinkedHashMap()

    fun addTag(vararg tags: String) = apply { this.tags.addAll(tags) }
    fun logDebug(message: String?) = apply { consoleLog.add(ConsoleLog(message)) }
    fun setUserAttribute(key: String, value: String) = apply { userAttributes[key] = value }
    fun addFileAttachmentWithUri(uri: Uri, name: String) = apply { fileAttachments[uri] = name }

    /** The app's hook, called with a fresh report each time one is created. */
    fun interface OnReportCreatedListener {
        fun onReportCreated(report: Report)
    }
}
