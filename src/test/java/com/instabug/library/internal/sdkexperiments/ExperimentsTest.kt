/*
 * Tests percentage-based rollout. The signing SDK experiment follows the sdk_experiments
 * percentage fetched from a stubbed backend. A PercentageFeature keeps one random draw, so its
 * enabled state changes only when a new percentage crosses that draw, and the draw survives a JSON
 * round trip.
 */
package com.instabug.library.internal.sdkexperiments

import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.percentagefeatures.PercentageFeature
import com.instabug.library.percentagefeatures.resolvePercentages
import com.instabug.test.SdkTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExperimentsTest {

    @After
    fun tearDown() = SdkTestSupport.stop()

    private fun startWith(percentage: Double) {
        // Each call starts the SDK again with a fresh /features stub carrying the given
        // percentage.
        SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/features","body":{"sdk_experiments":{"signing_sdk":$percentage}}}]}""")
    }

    @Test
    fun theFetchedPercentageDecidesTheDevicesGroupAndTheGroupIsKept() {
        val experiment = CoreServiceLocator.getSigningSDKExperiment()
        startWith(100.0)
        // 100 puts every device in the group and 0 puts none in, so both outcomes are fixed
        // whatever the device's draw is.
        assertTrue(SdkTestSupport.awaitCondition { experiment.resolveValue() == true })
        startWith(0.0)
        // The second fetch with a different percentage flips the resolved value, so the value is
        // not frozen at the first answer.
        assertTrue(SdkTestSupport.awaitCondition { experiment.resolveValue() == false })
    }

    @Test
    fun aDeviceKeepsItsDrawSoItsGroupOnlyChangesWithThePercentage() {
        val feature = PercentageFeature()
        resolvePercentages(feature, 50.0)
        val draw = feature.localValue
        val group = feature.isEnabled
        // Resolving again with the same percentage reuses the stored draw instead of drawing anew,
        // so both draw and group stay put.
        repeat(5) { feature.resolvePercentages(50.0) }
        assertEquals(draw, feature.localValue, 0.0)
        assertEquals(group, feature.isEnabled)
        feature.resolvePercentages(draw) // a percentage equal to the draw leaves the device out
        assertFalse(feature.isEnabled)

        // toJson and fromJson carry the draw, so the copy resolves against the same value; with
        // 100 it is in the group.
        val copy = PercentageFeature().apply { fromJson(feature.toJson()) }
        assertEquals(draw, copy.localValue, 0.0)
        copy.resolvePercentages(100.0)
        assertTrue(copy.isEnabled)
    }
}
