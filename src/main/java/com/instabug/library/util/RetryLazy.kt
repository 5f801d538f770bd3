package com.instabug.library.util

import java.lang.ref.WeakReference

/** A lazy value whose initializer runs again on each read until it gives a non-null value. */
internal class NullRetryLazy<T>(private val initializer: () -> T?, lock: Any? = null) : Lazy<T?> {
    private val lock = lock ?: this
    @Volatile private var cached: T? = null

    override val value: T?
        get() = cached ?: synchronized(lock) { cached ?: initializer().also { cached = it } }

    override fun isInitialized(): Boolean = cached != null
}

/** [NullRetryLazy] whose initializer takes the parameter passed to [get]. */
internal class ParameterizedNullRetryLazy<R, T>(
    private val initializer: (R) -> T?, lock: Any? = null
) : ParameterizedLazy<R, T?> {
    private val lock = lock ?: this
    @Volatile private var cached: T? = null

    override fun get(initParam: R): T? =
        cached ?: synchronized(lock) { cached ?: initializer(initParam).also { cached = it } }

    override fun isInitialized(): Boolean = cached != null
}

/** A lazy value held weakly: once collected (or while null) the initializer runs again. */
internal class WeakRetryLazy<T>(private val initializer: () -> T?, lock: Any? = null) : Lazy<T?> {
    private val lock = lock ?: this
    @Volatile private var ref: WeakReference<T>? = null

    override val value: T?
        get() = ref?.get() ?: synchronized(lock) {
            ref?.get() ?: initializer()?.also { ref = WeakReference(it) }
        }

    override fun isInitialized(): Boolean = ref?.get() != null
}

