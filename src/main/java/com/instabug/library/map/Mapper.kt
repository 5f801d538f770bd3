package com.instabug.library.map

/** Turns a value of one type into another. */
fun interface Mapper<in From, out To> {
    fun map(from: From): To
}
