package com.instabug.library.featuresflags.configs

import com.instabug.library.featuresflags.constants.FFMode
import com.instabug.library.internal.sharedpreferences.corePref

internal class CorePrefFeatureFlagsConfigsProvider : FeatureFlagsConfigsProvider {

    // 0 means disabled, 1 for feature flags only, 2 for Feature flags with experiments.
    private val modePref = corePref("mode", FFMode.EXPERIMENTS)
    private val storeLimitPref = corePref("limit", 200)

    override var mode: Int by modePref

    override var storeLimit: Int by storeLimitPref
}
