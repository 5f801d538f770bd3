package com.instabug.library.factory

/** Makes a new value each call. */
fun interface Factory<out T> {
    fun create(): T
}

/** Makes a new value from a parameter. */
fun interface ParameterizedFactory<out T, in P> {
    fun create(type: P): T
}
