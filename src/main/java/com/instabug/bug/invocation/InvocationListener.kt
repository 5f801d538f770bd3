package com.instabug.bug.invocation

/** Told when an invoker saw the reporter's gesture. */
fun interface InvocationListener {
    fun onInvocationRequested()
}
