@file:JvmName("QueryExtensions")

package com.instabug.library.util.extenstions

import android.net.Uri
import org.json.JSONObject

/** The URL's query parameters in order, still encoded (null for a key without '='), or null without a query. */
fun String.parseQueryParams(): Map<String, String?>? {
    val query = Uri.parse(this).encodedQuery?.takeIf { it.isNotEmpty() } ?: return null
    return query.split('&').filter { it.isNotEmpty() }.associateTo(LinkedHashMap()) { param ->
        val separator = param.indexOf('=')
        if (separator < 0) param to null else param.substring(0, separator) to param.substring(separator + 1)
    }
}

/** The text as a JSON object, or null if it is none. */
fun String?.toJsonObject(): JSONObject? = this?.let { runCatching { JSONObject(it) }.getOrNull() }
