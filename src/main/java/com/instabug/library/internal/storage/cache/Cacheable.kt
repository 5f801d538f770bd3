package com.instabug.library.internal.storage.cache

/** A model kept as JSON text. */
interface Cacheable {
    fun toJson(): String
    fun fromJson(modelAsJson: String?)
}
