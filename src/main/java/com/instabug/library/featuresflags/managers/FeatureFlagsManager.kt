package com.instabug.library.featuresflags.managers

import com.instabug.library.featuresflags.model.IBGFeatureFlag

/** Adds, removes and hands out the app's feature flags, as the backend's mode allows. */
internal interface FeatureFlagsManager {
    fun addFeatureFlags(vararg ibgFeatureFlags: IBGFeatureFlag)
    fun trimFeatureFlags()
    fun removeFeatureFlags(vararg featuresFlags: String)
    fun clearFeatureFlags()

    /** At most [maxSession] (a share of the store limit) of the flags; null while flags are off. */
    fun getFeatureFlags(maxSession: Float): List<IBGFeatureFlag>?

    /** The flags stay stored (the app may have set them before the config came); reads give none while off. */
    fun onFeatureFlagsDisabled() = Unit

    /** The store limit may have changed with the config. */
    fun onFeatureFlagsEnabled() = trimFeatureFlags()
}
