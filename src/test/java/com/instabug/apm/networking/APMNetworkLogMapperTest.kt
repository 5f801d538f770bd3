/*
 * Checks two fields of the JSON that the network log mapper writes for a single log: the external
 * trace start under "etst" and the background flag under "bg".
 */
package com.instabug.apm.networking

import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.networking.mapping.networklog.APMNetworkLogMapperImpl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class APMNetworkLogMapperTest {

    /**
     * Maps one log with a fixed URL, after applying configure to it, and returns its JSON object.
     */
    private fun mapped(configure: APMNetworkLog.() -> Unit) =
        APMNetworkLogMapperImpl().toJsonArray(listOf(APMNetworkLog().apply { url = "https://a.test"; configure() })).getJSONObject(0)

    @Test
    fun capturedTraceStartIsKeptOverTheGeneratedOneAndBothAreMillis() {
        // When both values are set, the captured millis are written and the generated seconds are
        // ignored.
        assertEquals(1_700_000_000_123L, mapped {
            externalTraceStartTimestampMillis = 1_700_000_000_123L
            generatedW3CTimestampSeconds = 1_700_000_001L
        }.getLong("etst"))
        // With only the generated value, seconds become millis: 1_700_000_001 × 1000 =
        // 1_700_000_001_000.
        assertEquals(1_700_000_001_000L, mapped { generatedW3CTimestampSeconds = 1_700_000_001L }.getLong("etst"))
    }

    @Test
    fun backgroundFlagIsSentAsABoolean() {
        assertEquals(true, mapped { executedInBackground = true }.getBoolean("bg"))
    }
}
