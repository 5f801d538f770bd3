package com.instabug.apm.sanitization

/** Gives the item cleaned for storing, or null when nothing of it may be kept. */
fun interface Sanitizer<T> {
    fun sanitize(item: T): T?
}
