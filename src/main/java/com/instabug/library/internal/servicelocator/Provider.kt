package com.instabug.library.internal.servicelocator

/** Gives a component when asked, so that it is built (or looked up) only then. */
fun interface Provider<T> {
    fun invoked(): T
}
