package com.instabug.library.parse

/** Reads a value out of a source (a cursor, a JSON text ...). */
fun interface Parser<in Source, out Result> {
    fun parse(source: Source): Result
}
