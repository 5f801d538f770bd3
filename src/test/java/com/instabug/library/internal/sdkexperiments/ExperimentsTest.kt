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

    private fun startWith(share: Double) {
        SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/features","body":{"sdk_experiments":{"signing_sdk":$share}}}]}""")
    }

    @Test
    fun theFetchedShareDecidesTheDevicesGroupAndTheGroupIsKept() {
        val experiment = CoreServiceLocator.getSigningSDKExperiment()
        startWith(1.0)
        assertTrue(SdkTestSupport.awaitCondition { experiment.resolveValue() == true })
        startWith(0.0)
        assertTrue(SdkTestSupport.awaitCondition { experiment.resolveValue() == false })
    }

    @Test
    fun aDeviceKeepsItsDrawSoItsGroupOnlyChangesWithTheShare() {
        val feature = PercentageFeature()
        resolvePercentages(feature, 0.5)
        val draw = feature.randomValue
        val group = feature.isEnabled
        repeat(5) { feature.resolvePercentages(0.5) }
        assertEquals(draw, feature.randomValue, 0.0)
        assertEquals(group, feature.isEnabled)
        feature.resolvePercentages(draw) // the share equal to the draw leaves the device out
        assertFalse(feature.isEnabled)

        val copy = PercentageFeature().apply { fromJson(feature.toJson()) }
        assertEquals(draw, copy.randomValue, 0.0)
        copy.resolvePercentages(1.0)
        assertTrue(copy.isEnabled)
    }
}
