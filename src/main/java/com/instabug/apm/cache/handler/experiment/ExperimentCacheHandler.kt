package com.instabug.apm.cache.handler.experiment

interface ExperimentCacheHandler {
    /** Keeps [experiments] as the session's; the row id or -1. */
    fun addExperiments(experiments: List<String>, sessionId: String): Long
    fun getExperiments(sessionId: String): List<String>?
    fun clearAll()
}
