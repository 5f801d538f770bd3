/*
 * Checks that a token passed to Instabug.setPushNotificationToken is posted to /push_token with
 * the token under push_token.
 */
package com.instabug.library.user

import com.instabug.library.Instabug
import com.instabug.test.SdkTestSupport
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTokenTest {

    @After
    fun tearDown() = SdkTestSupport.stop()

    @Test
    fun theAppsPushTokenIsSent() {
        val backend = SdkTestSupport.startSdk()
        Instabug.setPushNotificationToken("fcm-token-1")
        // awaitRequest gives null after 5000 ms without a match, and !! turns that into a failure.
        val request = backend.awaitRequest("POST", "/push_token", 5000)!!
        assertEquals("fcm-token-1", JSONObject(request.body).getString("push_token"))
    }
}
