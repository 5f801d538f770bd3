package com.instabug.library.featuresflags.model

/** A feature flag an app sets: a key and an optional value (its variant). */
data class IBGFeatureFlag @JvmOverloads constructor(val key: String, val value: String? = null)
