/*
 * Callback receiving availability; being a fun interface, lambdas can implement it.
 */
package com.instabug.apm.configuration.cp

fun interface FeatureAvailabilityCallback {
    operator fun invoke(isFeatureAvailable: Boolean)
}
