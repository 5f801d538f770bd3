/*
 * Runs the survey feature end to end. A session start fetches surveys and resolves the country
 * from the backend, picks the survey whose targeting matches and launches SurveyActivity. The
 * tests then drive its fragments and dialogs until a response is posted. Survey preferences,
 * SurveysManager and per-session settings are cleared before and after each test so that no state
 * carries over. sessionShowingSurvey returns the backend with the launched intent, and each test
 * builds SurveyActivity from that intent itself.
 */
package com.instabug.survey

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.instabug.survey.models.Survey
import com.instabug.survey.settings.PerSessionSettings
import com.instabug.survey.settings.SurveysSettings
import com.instabug.survey.ui.SurveyActivity
import com.instabug.survey.ui.survey.SurveyFragment
import com.instabug.survey.ui.survey.mcq.partial.PartialMCQQuestionFragment
import com.instabug.survey.ui.survey.text.partial.PartialTextQuestionFragment
import com.instabug.test.SdkTestSupport
import com.instabug.test.SdkTestSupport.awaitCondition
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SurveyJobsTest {

    /**
     * Survey 7 targets API levels above 20 and asks a choice question followed by a text question.
     */
    private val mcqSurvey = """{"id":7,"type":0,"title":"Feedback","questions":[
        {"id":70,"title":"How do you like the app?","type":1,"options":["Great","Meh"]},
        {"id":71,"title":"Anything else?","type":0}],
        "target":{"primitive_types":[{"key":"os_api_level","operator":"greater_than","value":"20"}],"frequency":{"type":1}}}"""
    /**
     * Survey 8 targets API levels below 5, so it is fetched but not the one shown.
     */
    private val oldDevicesSurvey = """{"id":8,"type":0,"questions":[{"id":80,"title":"Old?","type":0}],
        "target":{"primitive_types":[{"key":"os_api_level","operator":"less_than","value":"5"}]}}"""

    /**
     * Serves the given surveys and a fixed country code.
     */
    private fun routes(surveys: String) = """{"routes":[
        {"method":"GET","path":"/surveys/v8","body":{"surveys":[$surveys]}},
        {"method":"GET","path":"/resolve_ip","body":{"country_code":"EG"}}]}"""

    @Before
    fun setUp() = reset()

    @After
    fun tearDown() {
        SdkTestSupport.stop()
        reset()
    }

    private fun reset() {
        // The preferences getter is a top-level Kotlin function, reached by reflection on its file
        // class; it may return null, hence the safe calls.
        val prefs = Class.forName("com.instabug.survey.preferences.PreferencesKt")
            .getMethod("getSurveysPreferences").invoke(null) as SharedPreferences?
        prefs?.edit()?.clear()?.commit()
        SurveysManager.reset()
        PerSessionSettings.release()
    }

    /** Starts the SDK, opens an app screen (a session) and returns the survey screen the SDK starts. */
    private fun sessionShowingSurvey(surveys: String): Pair<com.instabug.stubs.backend.BackendStandIn, Intent> {
        val backend = SdkTestSupport.startSdk(routes(surveys))
        Robolectric.buildActivity(Activity::class.java).setup()
        var started: Intent? = null
        // Polls the application's record of started activities until the SDK has launched one,
        // keeping its intent.
        assertTrue(awaitCondition { shadowOf(SdkTestSupport.application()).nextStartedActivity?.also { started = it } != null })
        return backend to started!!
    }

    @Test
    fun aSessionFetchesTheSurveysResolvesTheCountryAndStartsTheTargetedOne() {
        val (backend, intent) = sessionShowingSurvey("$oldDevicesSurvey,$mcqSurvey")
        assertNotNull(backend.awaitRequest("GET", "/surveys/v8", 5000))
        assertNotNull(backend.awaitRequest("GET", "/resolve_ip", 5000))
        assertEquals(SurveyActivity::class.java.name, intent.component?.className)
        assertEquals(7L, (intent.getSerializableExtra("survey") as Survey).id)
        assertTrue(awaitCondition { SurveysSettings.getCountryInfo() == "EG" })
        // Both surveys are stored in fetched order even though only 7 was shown.
        assertEquals(listOf(8L, 7L), SurveysManager.getInstance().surveys.map { it.id })
    }

    @Test
    fun aShownSurveyIsAnsweredPageByPageAndItsResponseReachesTheBackend() {
        val (backend, intent) = sessionShowingSurvey(mcqSurvey)
        val activity = Robolectric.buildActivity(SurveyActivity::class.java, intent).setup().get()
        val teaser = activity.supportFragmentManager.findFragmentById(R.id.instabug_fragment_container) as PartialMCQQuestionFragment
        // Answering the teaser's choice opens the full survey fragment.
        teaser.onAnswerClicked(teaser.requireView(), "Great")
        assertTrue(awaitCondition { activity.supportFragmentManager.findFragmentById(R.id.instabug_fragment_container) is SurveyFragment })
        shadowOf(Looper.getMainLooper()).idle()
        val next = activity.requireViewById<Button>(R.id.ib_survey_btn_submit)
        assertEquals("Next", next.text.toString())
        next.performClick()
        // Advances the main looper 300 ms so the next page is in place before its text field is
        // looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val answer = activity.requireViewById<EditText>(R.id.instabug_edit_text_answer)
        answer.setText("A dark theme")
        // On the last page the same button reads Submit.
        assertEquals("Submit", next.text.toString())
        next.performClick()
        assertTrue(activity.isFinishing)

        val posted = backend.awaitRequest("POST", "/surveys/7/v8/responses", 5000)
        assertNotNull(posted)
        val responses = JSONObject(posted.body).getJSONArray("responses")
        assertEquals("Great", responses.getJSONObject(0).getString("value"))
        assertEquals("A dark theme", responses.getJSONObject(1).getString("value"))
        assertTrue(awaitCondition { SurveysManager.getInstance().surveys[0].isAnswered })
    }

    @Test
    fun theAppRatingPopupSendsTheRatingWhenPlayReviewIsUnavailableAndANoLeadsToFeedback() {
        val rating = """{"id":9,"type":2,"google_play_rating":true,"questions":[
            {"id":90,"title":"Enjoying the app?","type":1,"options":["Yes","No"]},
            {"id":91,"title":"What could be better?","type":0}]}"""
        val (backend, intent) = sessionShowingSurvey(rating)
        SurveysSettings.setIsAppLive(true)
        val activity = Robolectric.buildActivity(SurveyActivity::class.java, intent).setup().get()
        // The Play review service isn't on the device: preparing the in-app review fails and is logged.
        assertTrue(awaitCondition { ShadowLog.getLogsForTag("IBG-Surveys").any { it.msg == "Requesting Google Play In-app review failed" } })
        // With the review unavailable, the rating is asked in an AlertDialog, whose positive
        // button answers Yes.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        val posted = backend.awaitRequest("POST", "/surveys/9/v8/responses", 5000)
        assertEquals("Yes", JSONObject(posted.body).getJSONArray("responses").getJSONObject(0).getString("value"))

        // A second showing: "no" leads to the feedback question.
        val again = Robolectric.buildActivity(SurveyActivity::class.java, intent).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The No answer leads to the text question, shown either as a teaser or inside the full
        // survey fragment.
        assertTrue(awaitCondition {
            again.supportFragmentManager.fragments.any { it is PartialTextQuestionFragment || it is SurveyFragment }
        })
    }

    @Test
    fun theWelcomePageLeadsToTheSurveyAndClosingDismissesItWithTheAppHearingOfIt() {
        val heard = mutableListOf<String>()
        SurveysSettings.setOnShowCallback { heard += "shown" }
        SurveysSettings.setOnDismissCallback { heard += "dismissed" }
        // With the welcome screen on, the activity opens on it, and its button moves on to the
        // survey.
        SurveysSettings.setShouldShowSurveysWelcomeScreen(true)
        val (backend, intent) = sessionShowingSurvey(mcqSurvey)
        val welcome = Robolectric.buildActivity(SurveyActivity::class.java, intent).setup().get()
        welcome.requireViewById<Button>(R.id.ib_welcome_survey_take_survey).performClick()
        assertTrue(awaitCondition { welcome.supportFragmentManager.findFragmentById(R.id.instabug_fragment_container) is SurveyFragment })

        SurveysSettings.setShouldShowSurveysWelcomeScreen(false)
        val teaser = Robolectric.buildActivity(SurveyActivity::class.java, intent).setup().get()
        teaser.requireViewById<android.view.View>(R.id.survey_partial_close_btn).performClick()
        assertTrue(teaser.isFinishing)
        // Each of the two showings calls the show callback; only closing the teaser calls dismiss.
        assertEquals(listOf("shown", "shown", "dismissed"), heard)
        val posted = backend.awaitRequest("POST", "/surveys/7/v8/responses", 5000)
        val events = JSONObject(posted.body).getJSONArray("events")
        // The posted events end with the dismiss.
        assertEquals("dismiss", events.getJSONObject(events.length() - 1).getString("event_type"))
    }
}
