/*
 * A type that can be told to start its subscription.
 */
package com.instabug.bug.invocation

internal interface InvocationManagerSubscribers {
    fun subscribe()
}
