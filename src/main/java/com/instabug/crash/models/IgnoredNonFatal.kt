/*
 * Holds one ignored-non-fatal rule and converts it to and from JSON under the keys en, em_regex,
 * app_versions and gs. Fields change only through the constructor, fromJson or reset. Invalid
 * input resets every field rather than leaving a partly read rule. Equality and hashing cover all
 * four fields.
 */
package com.instabug.crash.models

import com.instabug.library.internal.storage.cache.Cacheable
import com.instabug.library.util.InstabugSDKLogger
import org.json.JSONArray
import org.json.JSONObject

class IgnoredNonFatal(
  en: String? = null,
  emRegex: String? = null,
  appVersions: List<String>? = null,
  gs: String? = null
) : Cacheable {

  var en: String? = en
    private set
  var emRegex: String? = emRegex
    private set
  var appVersions: List<String>? = appVersions
    private set
  var gs: String? = gs
    private set

  /**
   * A null string clears the model, just as invalid JSON does.
   */
  override fun fromJson(modelAsJson: String?) {
    if (modelAsJson == null) {
      reset()
      return
    }
    try {
      with(JSONObject(modelAsJson)) {
        en = optString("en", null)
        emRegex = optString("em_regex", null)
        gs = optString("gs", null)
        // A missing array becomes an empty list. An exception anywhere in this block, such as a
        // failed getString, resets all fields.
        appVersions = optJSONArray("app_versions")?.toList() ?: emptyList()
      }
    } catch (e: Exception) {
      // in the rare case where the json is not valid, we reset the model
      reset()
      InstabugSDKLogger.e(
        "IBG-Core",
        "something went wrong while parsing ignored nonFatal from json object${e.message}"
      )
    }
  }

  override fun toJson(): String = try {
    JSONObject().apply {
      // org.json drops a key whose value is null, so IgnoredNonFatal(en = "X") serializes to
      // {"en":"X","app_versions":[]}, while app_versions is always written.
      put("en", en)
      put("em_regex", emRegex)
      put("app_versions", appVersions?.let { JSONArray(it) } ?: JSONArray())
      put("gs", gs)
    }.toString()
  } catch (e: Exception) {
    InstabugSDKLogger.e("IBG-Core", "something went wrong while parsing ignored nonFatal json object")
    e.message ?: "unknown error"
  }

  private fun JSONArray.toList(): List<String> {
    val result = ArrayList<String>(this.length())
    for (i in 0 until this.length()) {
      result.add(this.getString(i))
    }
    return result
  }

  private fun reset() {
    en = null
    emRegex = null
    gs = null
    appVersions = emptyList()
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is IgnoredNonFatal) return false
    if (en != other.en) return false
    if (emRegex != other.emRegex) return false
    // This is list equality, so the same versions in a different order make two rules unequal.
    if (appVersions != other.appVersions) return false
    if (gs != other.gs) return false
    return true
  }

  override fun hashCode(): Int {
    var result = en?.hashCode() ?: 0
    result = 31 * result + (emRegex?.hashCode() ?: 0)
    result = 31 * result + (appVersions?.hashCode() ?: 0)
    result = 31 * result + (gs?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String =
    "IgnoredNonFatal(en=$en, emRegex=$emRegex, appVersions=$appVersions, gs=$gs)"
}
