package com.instabug.apm.configuration

// Implemented by features that the APM SDK consults
// to decide whether a particular feature can be used or not
public interface FeatureAvailabilityChecker {
    // Called by the APM SDK whenever it needs to check if a certain APM Public API is available.
    // The apiName string is the name of the API being checked
    public fun isAvailable(apiName: String): Boolean
}
