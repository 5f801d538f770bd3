package com.instabug.commons.snapshot

/** Runs each captor once for all the parts that need it, until the last of them stops it. */
interface CaptorsRegistry {
    fun start(callerId: Int, captor: Captor)
    fun stop(callerId: Int, captorId: Int)
}

class DefaultCaptorsRegistry : CaptorsRegistry {
    private val running = mutableMapOf<Int, Pair<Captor, MutableSet<Int>>>()

    @Synchronized
    override fun start(callerId: Int, captor: Captor) {
        val entry = running.getOrPut(captor.id) { captor.also { it.start() } to mutableSetOf() }
        entry.second += callerId
    }

    @Synchronized
    override fun stop(callerId: Int, captorId: Int) {
        val (captor, callers) = running[captorId] ?: return
        callers -= callerId
        if (callers.isEmpty()) {
            captor.shutdown()
            running.remove(captorId)
        }
    }
}
