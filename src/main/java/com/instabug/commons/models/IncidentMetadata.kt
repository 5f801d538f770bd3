package com.instabug.commons.models

import java.util.UUID

/** What every incident carries besides its content: a unique id that links it to its session. */
class IncidentMetadata(val uuid: String?) {
    object Factory {
        @JvmStatic
        @JvmOverloads
        fun create(uuid: String? = UUID.randomUUID().toString()) = IncidentMetadata(uuid)
    }
}
