/*
 * Case-insensitive check for the "ratelimited_" id prefix; the nullable form returns false for
 * null.
 */
package com.instabug.commons.utils

fun hasRateLimitedPrefix(id: String) = id.startsWith("ratelimited_", true)

@JvmName("hasRateLimitedPrefixOf")
fun String?.hasRateLimitedPrefix() = this != null && hasRateLimitedPrefix(this)
