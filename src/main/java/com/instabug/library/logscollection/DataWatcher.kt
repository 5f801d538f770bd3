package com.instabug.library.logscollection

/**
 * Data kept for parts that read it later (e.g. a past session's files): a part watches it, and the
 * data may be cleansed only once every watcher has consented.
 */
interface DataWatcher {
    fun addWatcher(watcherId: Int)
    fun removeWatcher(watcherId: Int)
    fun consentOnCleansing(watcherId: Int)
}

/** Keeps the watchers and their consents. */
open class WatchersHolder : DataWatcher {
    private val watchers = mutableMapOf<Int, Boolean>()

    @Synchronized
    override fun addWatcher(watcherId: Int) { if (watcherId !in watchers) watchers[watcherId] = false }

    @Synchronized
    override fun removeWatcher(watcherId: Int) { watchers.remove(watcherId) }

    @Synchronized
    override fun consentOnCleansing(watcherId: Int) { if (watcherId in watchers) watchers[watcherId] = true }

    /** True when no watcher is left without consenting; consents are then reset for the next round. */
    @Synchronized
    fun takeCleansingConsent(): Boolean = watchers.values.all { it }.also { if (it) watchers.keys.forEach { k -> watchers[k] = false } }
}
