package com.instabug.library.sanitize

/** Gives back the item with what must not leave the device taken out. */
fun interface Sanitizer<T> {
    fun sanitize(item: T): T
}
