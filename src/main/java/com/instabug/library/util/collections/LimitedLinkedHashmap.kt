package com.instabug.library.util.collections

/** A LinkedHashMap that drops its eldest entry once it holds more than [limit] entries. */
open class LimitedLinkedHashmap<K, V>(private val limit: Int) : LinkedHashMap<K, V>() {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean = size > limit
}
