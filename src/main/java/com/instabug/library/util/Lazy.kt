/*
 * Factory functions that hand the initializer and optional lock, in swapped order, to the matching
 * constructor. Callers see only the Lazy or ParameterizedLazy interface.
 */
package com.instabug.library.util

import kotlin.Lazy

internal fun <T> nullRetryLazy(
    lock: Any? = null, initializer: () -> T?
): Lazy<T?> = NullRetryLazy(initializer, lock)

internal fun <R, T> parameterizedNullRetryLazy(
    lock: Any? = null, initializer: (R) -> T?
): ParameterizedLazy<R, T?> = ParameterizedNullRetryLazy(initializer, lock)

internal fun <T> weakRetryLazy(
    lock: Any? = null, initializer: () -> T?
): Lazy<T?> = WeakRetryLazy(initializer, lock)
