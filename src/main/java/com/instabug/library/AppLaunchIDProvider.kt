package com.instabug.library

import java.util.UUID

/** The id of this app launch: one random id for the life of the process. */
object AppLaunchIDProvider : SpanIDProvider {
    override val spanId: String by lazy { UUID.randomUUID().toString() }
}
