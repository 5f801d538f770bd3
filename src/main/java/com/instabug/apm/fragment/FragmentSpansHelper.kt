/*
 * Declares a contract to start and stop fragment lifecycle capture and to react to feature
 * disabling and new sessions.
 */
package com.instabug.apm.fragment

internal interface FragmentSpansHelper {
    fun startFragmentsLifecycleCapturing()

    fun stopFragmentsLifecycleCapturing()

    fun onFeatureDisabled()

    fun onNewSessionStarted(sessionId: String)
}
