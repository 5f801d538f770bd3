@file:JvmName("QueryString")

package com.instabug.library.util.collections

/** The parameters as an encoded query ("a=1&b"), as parsed by parseQueryParams. */
fun Map<String, String?>.toQueryString(): String =
    entries.joinToString("&") { (key, value) -> if (value == null) key else "$key=$value" }
