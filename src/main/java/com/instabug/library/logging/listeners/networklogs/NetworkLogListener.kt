package com.instabug.library.logging.listeners.networklogs

/** Set by the app to rewrite each captured request before it is kept; a null URL drops it. */
fun interface NetworkLogListener {
    fun onNetworkLogCaptured(snapshot: NetworkLogSnapshot): NetworkLogSnapshot?
}
