package com.instabug.apm.cache.model

/** A cold, warm or hot app launch: start (micro timestamp), duration (micros), screen and stage times. */
class AppLaunchCacheModel {
    var id: Long = -1
    var type: String? = null
    var startTime: Long = 0
    var duration: Long = 0
    var screenName: String? = null
    var stages: Map<String, String>? = null
}
