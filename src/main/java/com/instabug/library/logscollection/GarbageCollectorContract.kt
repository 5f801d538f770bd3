package com.instabug.library.logscollection

/** Deletes kept data that nothing needs any longer. */
fun interface GarbageCollectorContract {
    operator fun invoke()
}
