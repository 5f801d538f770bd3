package com.instabug.apm.di

/** Hands out a value when asked, so the value is made or looked up only when it is needed. */
fun interface Provider<out T> {
    operator fun invoke(): T
}
