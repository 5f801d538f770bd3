package com.instabug.commons.snapshot

/** Something that captures data periodically until it is shut down. */
interface Captor {
    val id: Int
    fun start()
    fun force()
    fun shutdown()
    fun isShutdown(): Boolean
}
