/*
 * Tests the feature-flag store end to end. Each test starts the SDK with a stubbed /features
 * answer carrying a feature_flags object and waits for the configs provider to reflect it. It then
 * adds or removes flags through the public Instabug API and reads them back from the manager. The
 * cases cover key trimming and checks, the fetched store limit keeping only the newest flags,
 * disabled mode returning null, and reads limited to a share of the store limit.
 */
package com.instabug.library.featuresflags

import com.instabug.library.Instabug
import com.instabug.library.featuresflags.constants.FFMode
import com.instabug.library.featuresflags.di.FeaturesFlagServiceLocator
import com.instabug.library.featuresflags.mappers.asJsonObject
import com.instabug.library.featuresflags.mappers.featuresFlagsAsJson
import com.instabug.library.featuresflags.model.IBGFeatureFlag
import com.instabug.test.SdkTestSupport
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeatureFlagsTest {

    @After
    fun tearDown() = SdkTestSupport.stop()

    private fun startWith(featureFlags: String) {
        // The feature_flags text is spliced into the route JSON raw, so callers must pass valid
        // JSON object text.
        SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/features","body":{"feature_flags":$featureFlags}}]}""")
    }

    private val manager get() = FeaturesFlagServiceLocator.featureFlagsManager
    private val configs get() = FeaturesFlagServiceLocator.featuresFlagsConfigsProvider

    @Test
    fun flagsTheAppAddsAreTrimmedCheckedAndKeptWithinTheFetchedLimit() {
        // Mode 1 (FFMode.FF) with limit 3: the three adds below offer more valid keys than fit, so
        // only the three newest survive.
        startWith("""{"mode":1,"limit":3}""")
        assertTrue(SdkTestSupport.awaitCondition { configs.storeLimit == 3 && configs.mode == FFMode.FF })
        Instabug.addFeatureFlags(
            listOf(
                IBGFeatureFlag("  old  ", " a "), IBGFeatureFlag("   "), IBGFeatureFlag("k".repeat(71)),
                IBGFeatureFlag("dark_mode", "on")
            )
        )
        Instabug.addFeatureFlags(listOf(IBGFeatureFlag("checkout", "v2"), IBGFeatureFlag("search")))
        // Adding an existing key again replaces its value rather than adding a second entry.
        Instabug.addFeatureFlags(listOf(IBGFeatureFlag("dark_mode", "off")))

        // The oldest ("old") is trimmed away; a key added again replaces its value.
        val flags = manager.getFeatureFlags(1f)!!
        // IBGFeatureFlag("search") is expected back as ("search", ""), so a missing value is
        // stored as an empty string.
        assertEquals(setOf(IBGFeatureFlag("checkout", "v2"), IBGFeatureFlag("search", ""), IBGFeatureFlag("dark_mode", "off")), flags.toSet())
        // featuresFlagsAsJson folds the per-flag JSON objects into one object keyed by flag key,
        // which is read here by key.
        val json = featuresFlagsAsJson(JSONArray(flags.map { it.asJsonObject() }))
        assertEquals("off", json.getString("dark_mode"))

        // Removal trims the given key, so " search " removes "search", leaving 2 of 3.
        Instabug.removeFeatureFlags(listOf(" search "))
        assertEquals(2, manager.getFeatureFlags(1f)!!.size)
        Instabug.removeAllFeatureFlags()
        // After removeAllFeatureFlags the read gives an empty list, not null, because the mode is
        // still enabled.
        assertTrue(manager.getFeatureFlags(1f)!!.isEmpty())
    }

    @Test
    fun flagsAreOffWhenTheBackendDisablesThem() {
        startWith("""{"mode":0}""")
        assertTrue(SdkTestSupport.awaitCondition { configs.mode == FFMode.DISABLED })
        Instabug.addFeatureFlags(listOf(IBGFeatureFlag("dark_mode")))
        // In disabled mode the read returns null rather than an empty list, even after flags were
        // added.
        assertNull(manager.getFeatureFlags(1f))
    }

    @Test
    fun readsGiveAShareOfTheStoreLimit() {
        // Mode 2 with limit 4; the four flags added below fill the store exactly.
        startWith("""{"mode":2,"limit":4}""")
        assertTrue(SdkTestSupport.awaitCondition { configs.storeLimit == 4 })
        Instabug.addFeatureFlags((1..4).map { IBGFeatureFlag("f$it") })
        // The argument is the share of the store limit to return: 0.5 × 4 gives 2 flags, and 1 × 4
        // gives all 4.
        assertEquals(2, manager.getFeatureFlags(0.5f)!!.size)
        assertEquals(4, manager.getFeatureFlags(1f)!!.size)
    }
}
