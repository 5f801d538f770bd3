/*
 * Declares the cache operations for early crash reports, each run under an ExecutionMode. Only
 * getMostRecent and save default to ExecutionMode.immediate; the other operations need an explicit
 * mode.
 */
package com.instabug.early_crash.caching

import com.instabug.early_crash.threading.ExecutionMode

import org.json.JSONObject

interface IEarlyCrashCacheHandler {
    fun clearAll(execMode: ExecutionMode)
    fun delete(id: String, execMode: ExecutionMode)
    fun get(id: String, execMode: ExecutionMode): JSONObject?
    fun getIds(execMode: ExecutionMode): List<String>
    fun getMostRecent(execMode: ExecutionMode = ExecutionMode.immediate): Pair<String, JSONObject>?
    fun save(id: Long, crashJson: JSONObject, execMode: ExecutionMode = ExecutionMode.immediate)
    fun trim(limit: Int, execMode: ExecutionMode)
}
