package com.instabug.commons.utils

fun hasRateLimitedPrefix(id: String) = id.startsWith("ratelimited_", true)
