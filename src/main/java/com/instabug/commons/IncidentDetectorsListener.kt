package com.instabug.commons

/**
 * An interface to be implemented if the component is interested to listen to incidents/crashes
 * types that were detected by {@link IncidentDetectorsListenersRegistry#onDetection}.
 * Components that are implementing this interface define the callback that will be executed if
 * a crash has been detected by some other modules.
 *
 */
interface IncidentDetectorsListener {
    fun onDetection(detection: String)
}
