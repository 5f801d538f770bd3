package com.instabug.bug.model

/** A category the reporter can file a report under. */
class ReportCategory(var label: String?)
