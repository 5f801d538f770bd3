package com.instabug.apm.sanitization

/** A sanitizer that answers through [onComplete], with null to drop the item. */
fun interface AsyncSanitizer<T> {
    fun sanitize(item: T, onComplete: (T?) -> Unit)
}
