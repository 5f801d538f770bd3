package com.instabug.library.internal.storage.cache.dbv2

/** "(?,?,?)": one placeholder per item, for "IN" clauses whose values are bound as arguments. */
fun List<String>.joinToArgs(): String = joinToString(",", "(", ")") { "?" }
