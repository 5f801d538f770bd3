/*
 * Lazy-style holder whose value is requested by passing a parameter to get.
 */
package com.instabug.library.util

internal interface ParameterizedLazy<R, T> {

    fun get(initParam: R): T

    fun isInitialized(): Boolean
}
