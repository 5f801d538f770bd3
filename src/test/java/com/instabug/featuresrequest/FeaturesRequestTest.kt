package com.instabug.featuresrequest

import android.widget.LinearLayout
import android.widget.TextView
import com.instabug.featuresrequest.cache.FeatureRequestsDBHelper
import com.instabug.featuresrequest.eventbus.FeatureRequestsEventBus
import com.instabug.featuresrequest.models.FeatureRequest
import com.instabug.featuresrequest.models.FeatureRequest.UserVoteStatus
import com.instabug.featuresrequest.ui.FeaturesRequestActivity
import com.instabug.library.R
import com.instabug.test.SdkTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class FeaturesRequestTest {

    @After
    fun tearDown() = SdkTestSupport.stop()

    /**
     * Starts the details activity with the intent built for the given feature.
     */
    private fun openDetails(feature: FeatureRequest) = Robolectric.buildActivity(
        FeaturesRequestActivity::class.java, FeaturesRequestActivity.getIntent(SdkTestSupport.application(), feature)
    ).setup().get()

    private fun routes(vararg routes: String) = """{"routes":[${routes.joinToString()}]}"""

    @Test
    fun detailsScreenShowsTheTimelineFromTheBackend() {
        val timeline = """{"timeline":[{"type":"comment","author":"Ann","body":"Please add it"}]}"""
        SdkTestSupport.startSdk(routes("""{"method":"GET","path":"/feature_reqs/7/timeline","body":$timeline}"""))
        // Feature 7 with 3 votes. The fifth argument is false here; in the delete test it is true,
        // and a click then takes the vote back.
        val activity = openDetails(FeatureRequest(7, "Dark mode", "A dark theme", 3, false, false))
        val comments = activity.requireViewById<LinearLayout>(R.id.ib_fr_comments_layout)
        assertTrue(SdkTestSupport.awaitCondition { comments.childCount == 1 })
        // Each comment row shows the author, a colon and the body.
        assertEquals("Ann: Please add it", (comments.getChildAt(0) as TextView).text.toString())
        assertEquals("Dark mode", activity.requireViewById<TextView>(R.id.ib_fr_txt_title).text.toString())
    }

    @Test
    fun anEmptyTimelineShowsTheNoCommentsLayout() {
        SdkTestSupport.startSdk(routes("""{"method":"GET","path":"/feature_reqs/7/timeline","body":{"timeline":[]}}"""))
        val activity = openDetails(FeatureRequest(7, "Dark mode", "", 3, false, false))
        assertTrue(SdkTestSupport.awaitCondition { activity.requireViewById<TextView>(R.id.ib_fr_txt_no_comments).isShown })
    }

    @Test
    fun aVoteUpUpdatesTheLikesAndReachesTheBackend() {
        val backend = SdkTestSupport.startSdk()
        val posted = CopyOnWriteArrayList<FeatureRequest>()
        val subscription = FeatureRequestsEventBus.getInstance().subscribe { posted += it }
        val activity = openDetails(FeatureRequest(7, "Dark mode", "", 3, false, false))
        val vote = activity.requireViewById<TextView>(R.id.ib_fr_btn_vote)
        vote.performClick()
        // 3 votes plus this one gives 4, and the button turns selected.
        assertEquals("▲ 4 votes", vote.text.toString())
        assertTrue(vote.isSelected)
        assertEquals(UserVoteStatus.USER_VOTED_UP, posted.single().userVoteStatus)
        // The like reaches the backend, and after that the pending row is removed.
        assertNotNull(backend.awaitRequest("POST", "/feature_reqs/7/like", 5000))
        assertTrue(SdkTestSupport.awaitCondition { FeatureRequestsDBHelper.retrieve().isEmpty() })
        subscription.dispose()
    }

    @Test
    fun takingAVoteBackSendsADelete() {
        val backend = SdkTestSupport.startSdk()
        val activity = openDetails(FeatureRequest(7, "Dark mode", "", 3, true, false))
        val vote = activity.requireViewById<TextView>(R.id.ib_fr_btn_vote)
        vote.performClick()
        // With the fifth argument true, a click removes the vote: 3 becomes 2 and a DELETE is
        // sent.
        assertEquals("▲ 2 votes", vote.text.toString())
        assertNotNull(backend.awaitRequest("DELETE", "/feature_reqs/7/like", 5000))
        assertTrue(SdkTestSupport.awaitCondition { FeatureRequestsDBHelper.retrieve().isEmpty() })
    }

    @Test
    fun aFailedVoteKeepsItsRowAndTheNextStartSendsIt() {
        val backend = SdkTestSupport.startSdk(routes("""{"method":"POST","path":"/feature_reqs/7/like","status":500,"body":{}}"""))
        openDetails(FeatureRequest(7, "Dark mode", "", 3, false, false))
            .requireViewById<TextView>(R.id.ib_fr_btn_vote).performClick()
        assertNotNull(backend.awaitRequest("POST", "/feature_reqs/7/like", 5000))
        // Gives the failed answer time to be handled before the database is read.
        Thread.sleep(300)
        // After the 500 the row stays, still marked as voted up.
        assertEquals(UserVoteStatus.USER_VOTED_UP, FeatureRequestsDBHelper.retrieve().single().userVoteStatus)

        // The next start's network event sends the pending vote, through the plugin.
        val next = SdkTestSupport.startSdk(routes("""{"method":"GET","path":"/features","body":{}}"""))
        assertNotNull(next.awaitRequest("POST", "/feature_reqs/7/like", 5000))
        assertTrue(SdkTestSupport.awaitCondition { FeatureRequestsDBHelper.retrieve().isEmpty() })
    }
}
