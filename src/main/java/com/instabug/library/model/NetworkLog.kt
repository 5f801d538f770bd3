package com.instabug.library.model

/** A network request the app made, as the core keeps it: headers are JSON objects in text. */
open class NetworkLog {
    var url: String? = null
    var requestHeaders: String? = null
    var responseHeaders: String? = null
}
