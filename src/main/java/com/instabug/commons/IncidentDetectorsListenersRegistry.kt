package com.instabug.commons

/**
 * An interface to be implemented if the component is interested to listen to crash types that were
 * detected by {@link IncidentDetector} implementations. Components that are implementing this
 * interface should be registered to get callbacks on registered {@link IncidentDetector}
 * implementations
 *
 */
interface IncidentDetectorsListenersRegistry : IncidentDetectorsListener {

    /**
     * Register an {@link IncidentDetectorsListener} object to listen to incident detectors callbacks.
     */
    fun register(listener: IncidentDetectorsListener)

    /**
     * Unregister a {@link IncidentDetectorsListener} object from listening to incident detectors
     * callbacks.
     */
    fun unregister(listener: IncidentDetectorsListener)
}
