package com.instabug.commons.threading

/** How many threads, and frames per thread, a crash report keeps. */
interface ThreadingLimitsProvider {
    fun provideErrorThreadFramesLimit(): Int
    fun provideFramesLimit(): Int
    fun provideThreadsLimit(): Int
}
