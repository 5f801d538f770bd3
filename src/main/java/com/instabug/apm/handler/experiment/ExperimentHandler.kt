/*
 * Contract to store a session's experiments, read them back as strings, and clear all.
 */
package com.instabug.apm.handler.experiment

internal interface ExperimentHandler{
    fun storeExperimentsAsync(sessionId: String)
    fun getSessionExperimentsAsync(sessionId: String): List<String>
    fun clearAllExperimentsAsync()
}
