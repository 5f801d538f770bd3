/*
 * Turns a JSONObject's top-level entries into a map, with nested values unchanged.
 */
package com.instabug.library.util.extenstions

import org.json.JSONObject

fun JSONObject.toMap(): Map<String, Any> = keys().asSequence().associateWith { get(it) }
