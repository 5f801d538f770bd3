/*
 * Tests how feature flags reach report state. One test starts the SDK against a stubbed backend
 * whose /features answer sets flag mode 1. It waits until the configs provider reports FFMode.FF,
 * adds flags, and reads them back from a State's JSON under "ff". It then round-trips that JSON
 * through fromJson and toJson. The other test feeds a fixed list of state items to
 * EnhancementRequestBodyParams.getModifiedStateItemsList in each mode and checks which keys
 * survive and how the flags are shaped.
 */
package com.instabug.library.featuresflags

import com.instabug.library.Instabug
import com.instabug.library.featuresflags.constants.FFMode
import com.instabug.library.featuresflags.di.FeaturesFlagServiceLocator
import com.instabug.library.featuresflags.model.IBGFeatureFlag
import com.instabug.library.model.State
import com.instabug.test.SdkTestSupport
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeatureFlagsInReportsTest {

    /**
     * Stops the SDK a test started, so the next test starts it anew.
     */
    @After
    fun tearDown() = SdkTestSupport.stop()

    /**
     * A getter rather than a stored value, so each read goes back to the service locator after the
     * SDK has started.
     */
    private val configs get() = FeaturesFlagServiceLocator.featuresFlagsConfigsProvider

    @Test
    fun aReportsStateCarriesTheFlagsInTheFetchedModeAndKeepsThemWhenStored() {
        SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/features","body":{"feature_flags":{"mode":1}}}]}""")
        // awaitCondition's result is asserted, so a mode that never arrives fails here rather than
        // at the flag checks below.
        assertTrue(SdkTestSupport.awaitCondition { configs.mode == FFMode.FF })
        Instabug.addFeatureFlags(listOf(IBGFeatureFlag("checkout", "v2"), IBGFeatureFlag("search")))

        val json = JSONObject(State.getState(SdkTestSupport.application()).toJson())
        assertEquals("v2", json.getJSONObject("ff").getString("checkout"))
        // A flag added without a value appears in the JSON with an empty string.
        assertEquals("", json.getJSONObject("ff").getString("search"))

        // Rebuilding a State from the serialized JSON must give an identical "ff" object, so a
        // stored report keeps its flags.
        val reloaded = JSONObject(State().apply { fromJson(json.toString()) }.toJson())
        assertEquals(json.getJSONObject("ff").toString(), reloaded.getJSONObject("ff").toString())
        Instabug.removeAllFeatureFlags()
    }

    /**
     * Three state items: an ordinary one, an "ff" item holding a flag array in which "b" has no
     * value, and one with a null key, which the DISABLED and FF results below leave out.
     */
    private fun items() = listOf(
        State.StateItem("device", "pixel"),
        State.StateItem("ff", JSONArray().put(JSONObject().put("key", "a").put("value", "1")).put(JSONObject().put("key", "b"))),
        State.StateItem(null, "dropped")
    )

    @Test
    fun disabledModeDropsTheFlagsAndExperimentsModeSendsThemAsExperiments() {
        val params = EnhancementRequestBodyParams()
        // In DISABLED mode only the ordinary item is left; both the flags and the null-keyed item
        // are gone.
        params.getModifiedStateItemsList(items(), FFMode.DISABLED).let {
            assertEquals(mapOf("device" to "pixel"), it)
        }
        params.getModifiedStateItemsList(items(), FFMode.EXPERIMENTS).let {
            assertFalse(it.containsKey("ff"))
            // Experiments mode renders each flag as "key -> value", or as the bare key when the
            // flag has no value.
            assertEquals("""["a -> 1","b"]""", it["experiments"].toString())
        }
        params.getModifiedStateItemsList(items(), FFMode.FF).let {
            assertEquals(setOf("device", "ff"), it.keys)
            // FF mode turns the flag array into one object mapping key to value, with "" for a
            // flag that has no value.
            assertEquals("""{"a":"1","b":""}""", it["ff"].toString())
        }
        val withExperiments = items() + State.StateItem("experiments", JSONArray().put("x"))
        params.getModifiedStateItemsList(withExperiments, FFMode.EXPERIMENTS).let {
            // An existing experiments item is kept, and the flags are appended after its entries.
            assertEquals("""["x","a -> 1","b"]""", it["experiments"].toString())
        }
    }
}
