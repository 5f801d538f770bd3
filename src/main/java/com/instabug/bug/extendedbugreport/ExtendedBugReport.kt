package com.instabug.bug.extendedbugreport

object ExtendedBugReport {
    /** Whether the report screen asks for the extended fields, and whether they must be filled. */
    enum class State { DISABLED, ENABLED_WITH_OPTIONAL_FIELDS, ENABLED_WITH_REQUIRED_FIELDS }
}
