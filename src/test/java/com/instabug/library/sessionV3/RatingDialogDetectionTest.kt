/*
 * Tests detection of the Play review dialog during a session. The SDK watches activities, and one
 * whose class is named like the dialog's activity records rating-dialog data on the current
 * session. That data is then sent with the session. A second test checks that nothing is recorded
 * when the fetched features set rdd_enabled to false.
 */
package com.instabug.library.sessionV3

import android.app.Activity
import com.instabug.library.sessionV3.manager.SessionManager
import com.instabug.test.SdkTestSupport
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Named as the Play review dialog's activity is. */
class PlayCoreDialogWrapperActivity : Activity()

@RunWith(RobolectricTestRunner::class)
class RatingDialogDetectionTest {

    @After
    fun tearDown() = SdkTestSupport.stop()

    @Test
    fun thePlayReviewDialogShownDuringASessionIsSentWithIt() {
        // startSdk returns the stub backend, which is used below to read the requests it received.
        val backend = SdkTestSupport.startSdk()
        // A running main activity gives a current session, whose id is read next.
        val main = Robolectric.buildActivity(Activity::class.java).setup()
        val id = SessionManager.currentSession!!.id
        val dialog = Robolectric.buildActivity(PlayCoreDialogWrapperActivity::class.java).setup()
        // A short pause so the dialog has been shown for more than zero time when it closes.
        Thread.sleep(50)
        dialog.pause().stop().destroy()
        assertTrue(SdkTestSupport.awaitCondition { SessionManager.currentSession?.ratingDialogData != null })

        main.pause().stop()
        // After the main activity stops, the test waits for a session POST whose body carries the
        // id.
        assertTrue(SdkTestSupport.awaitCondition {
            backend.received("POST", SessionManager.ENDPOINT).any { it.body.contains(id) }
        })
        val sent = JSONObject(backend.received("POST", SessionManager.ENDPOINT).first { it.body.contains(id) }.body)
            .getJSONArray("ses")
        // Picks this session out of the "ses" array by id and reads its "rdd" object, whose two
        // durations must both be positive.
        val rdd = (0 until sent.length()).map { sent.getJSONObject(it) }.single { it.getString("id") == id }.getJSONObject("rdd")
        assertTrue(rdd.getLong("dmus") > 0 && rdd.getLong("etmus") > 0)
    }

    @Test
    fun noDialogIsRecordedWhenTheBackendTurnsDetectionOff() {
        SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/features","body":{"sessions":{"rdd_enabled":false}}}]}""")
        assertTrue(SdkTestSupport.awaitCondition {
            // The stored flag is read with a default of true, so the wait ends only once the
            // fetched false has been saved.
            SdkTestSupport.application().getSharedPreferences("instabug", 0).getBoolean("ibg_rdd_enabled", true).not()
        })
        val main = Robolectric.buildActivity(Activity::class.java).setup()
        Robolectric.buildActivity(PlayCoreDialogWrapperActivity::class.java).setup().pause().stop().destroy()
        // A condition that never holds turns this into a fixed 500 ms wait for any late recording.
        SdkTestSupport.awaitCondition(500) { false }
        assertTrue(SessionManager.currentSession!!.ratingDialogData == null)
        main.pause().stop()
    }
}
