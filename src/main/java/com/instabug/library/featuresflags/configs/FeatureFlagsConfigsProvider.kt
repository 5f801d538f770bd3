package com.instabug.library.featuresflags.configs

import com.instabug.library.featuresflags.constants.FFMode

/** The feature flags' mode ([FFMode]) and store limit, as the backend's config sets them. */
internal interface FeatureFlagsConfigsProvider {
    var mode: Int
    var storeLimit: Int
}

