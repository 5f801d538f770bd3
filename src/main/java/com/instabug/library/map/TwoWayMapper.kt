package com.instabug.library.map

/** Turns a value into another and back. */
interface TwoWayMapper<A, B> {
    fun mapForwards(from: A): B
    fun mapBackwards(from: B): A
}
