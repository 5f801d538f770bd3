/*
 * Keeps a list of detection listeners and passes each detection to all of them in the order they
 * registered.
 */
package com.instabug.commons

/**
 * A default implementation of [IncidentDetectorsListenersRegistry].
 */
class DefaultDetectorsListenersRegistry : IncidentDetectorsListenersRegistry {

    /**
     * Duplicates are kept, so a listener registered twice is called twice and each unregister
     * removes one entry.
     */
    private val listeners: MutableList<IncidentDetectorsListener> = mutableListOf()

    override fun register(listener: IncidentDetectorsListener) {
        listeners.add(listener)
    }

    override fun unregister(listener: IncidentDetectorsListener) {
        listeners.remove(listener)
    }

    override fun onDetection(detection: String) {
        listeners.forEach {
            it.onDetection(detection)
        }
    }
}
