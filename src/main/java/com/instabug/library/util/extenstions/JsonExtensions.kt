package com.instabug.library.util.extenstions

import org.json.JSONArray

/** The items of both arrays in order, or null when both are null. */
operator fun JSONArray?.plus(other: JSONArray?): JSONArray? {
    if (this == null) return other
    if (other == null) return this
    return JSONArray().also { sum ->
        for (i in 0 until length()) sum.put(get(i))
        for (i in 0 until other.length()) sum.put(other.get(i))
    }
}
