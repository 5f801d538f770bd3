package com.instabug.apm.sanitization

/** Runs its sanitizers in order; the item is dropped as soon as one of them gives null. */
class CompositeSanitizer<T> : Sanitizer<T> {
    private val sanitizers = mutableListOf<Sanitizer<T>>()

    fun addSanitizer(sanitizer: Sanitizer<T>?) {
        sanitizer?.let { sanitizers.add(it) }
    }

    override fun sanitize(item: T): T? =
        sanitizers.fold(item as T?) { current, sanitizer -> current?.let { sanitizer.sanitize(it) } }
}
