package com.instabug.library

/** Gives the id of a span of the process's life (e.g. one app launch). */
interface SpanIDProvider {
    val spanId: String
}
