package com.instabug.bug.invocation.invoker

/** Watches for one invocation gesture while listening. */
interface AbstractInvoker<T> {
    val isActive: Boolean
    fun listen()
    fun sleep()
    fun handle(event: T)
}
