package com.instabug.bug.model

/** A field the app adds to the report screen, and the reporter's answer. */
class ExtraReportField @JvmOverloads constructor(
    var id: String? = null,
    var hint: String? = null,
    var unlocalizedHint: String? = null,
    var value: String? = null,
    var isRequired: Boolean = false
)
