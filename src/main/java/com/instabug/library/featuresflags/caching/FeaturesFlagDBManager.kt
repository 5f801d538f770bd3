package com.instabug.library.featuresflags.caching

import com.instabug.library.featuresflags.model.IBGFeatureFlag

/** The store of the app's feature flags. */
internal interface FeaturesFlagDBManager {
    fun insert(vararg ibgFeatureFlags: IBGFeatureFlag)
    fun deleteAll()
    fun trimToLimit(limit: Int): Int
    fun deleteByKeys(featureFlagKeys: List<String>)
    fun fetchFlags(percentage: Float): List<IBGFeatureFlag>
}

/** The store over the SDK database. */
internal typealias FeaturesFlagDBManagerImpl = FeatureFlagsCache
