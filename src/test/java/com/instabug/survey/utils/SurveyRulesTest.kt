/*
 * Checks the survey rules: when the frequency processor lets a survey show again, and how
 * targeting conditions are joined and compared. It also checks that surveys, locales and
 * announcement targets come back whole from JSON. Each survey is built from JSON with one question
 * plus whatever fields a test adds.
 */
package com.instabug.survey.utils

import com.instabug.survey.announcements.models.Announcement
import com.instabug.survey.common.models.BaseLocalization
import com.instabug.survey.common.models.Condition
import com.instabug.survey.models.Survey
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SurveyRulesTest {

    /**
     * The extra fields follow a comma, so an empty string would leave a trailing comma in the
     * JSON.
     */
    private fun survey(extra: String) = Survey().apply {
        fromJson("""{"id":1,"questions":[{"id":10,"title":"Q","type":0}],$extra}""")
    }

    /**
     * Gives epoch seconds for that many days back: daysAgo(3) is the current second minus 259200.
     */
    private fun daysAgo(days: Long) = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - TimeUnit.DAYS.toSeconds(days)

    private val frequency = FrequencyProcessor()

    @Test
    fun aShowEveryTimeSurveyShowsEvenOnceAnswered() {
        assertTrue(frequency.isFrequentSurvey(survey(""""answered":true,"target":{"frequency":{"type":2}}""")))
    }

    @Test
    fun anIntervalSurveyShowsAgainOnlyAfterItsInterval() {
        val target = """"target":{"frequency":{"type":0,"showing_surveys_interval":7}}"""
        // With an interval of 7 days, a survey shown 3 days ago is too soon, and one shown 8 days
        // ago is past the interval.
        assertFalse(frequency.isFrequentSurvey(survey(""""shown_at":${daysAgo(3)},$target""")))
        assertTrue(frequency.isFrequentSurvey(survey(""""shown_at":${daysAgo(8)},$target""")))
    }

    @Test
    fun aShowOnceSurveyStopsWhenAnsweredAndComesBackAfterADismissAndFourSessions() {
        val answered = survey(""""target":{"frequency":{"type":1}}""").apply { setSubmitted() }
        assertFalse(frequency.isFrequentSurvey(answered))
        val dismissed = survey(""""target":{"frequency":{"type":1}}""").apply { setDismissed() }
        assertFalse(frequency.isFrequentSurvey(dismissed))
        // After a dismiss the survey stays hidden at zero sessions and shows again once four
        // sessions are counted.
        repeat(4) { dismissed.incrementSessionCount() }
        assertTrue(frequency.isFrequentSurvey(dismissed))
    }

    @Test
    fun targetingJoinsConditionsByItsOperatorAndAConditionWithNoValueNeverHolds() {
        // This holds on the API level Robolectric reports, which the test expects to be above 20;
        // the equal-3 condition fails there.
        val holds = """{"key":"os_api_level","operator":"greater_than","value":"20"}"""
        val fails = """{"key":"os_api_level","operator":"equal","value":"3"}"""
        val unknown = """{"key":"user_mood","operator":"equal","value":"happy"}"""
        fun target(operator: String, vararg conditions: String, attributes: String = "") =
            survey(""""target":{"operator":"$operator","primitive_types":[${conditions.joinToString()}],"custom_attributes":[$attributes]}""").target
        assertTrue(SurveysUtils.matchesTarget(target("or", fails, holds)))
        assertFalse(SurveysUtils.matchesTarget(target("and", fails, holds)))
        // user_mood is not a key the rules read, and the and-join still holds.
        assertTrue(SurveysUtils.matchesTarget(target("and", holds, unknown)))
        // No plan attribute is set in this run, so that condition cannot hold and the and-join is
        // false even though the primitive condition holds.
        assertFalse(SurveysUtils.matchesTarget(target("and", holds, attributes = """{"key":"plan","operator":"equal","value":"pro"}""")))
    }

    @Test
    fun appVersionsCompareByTheirNumberedParts() {
        val newerThan = Condition().setKey("app_version").setOperator("greater_than").setValue("1.9")
        // Parts compare as numbers: 10 > 9 makes 1.10 newer than 1.9, and 8 < 9 makes 1.8.5 older.
        assertTrue(SurveysUtils.holds(newerThan, "1.10"))
        assertFalse(SurveysUtils.holds(newerThan, "1.8.5"))
    }

    @Test
    fun aSurveyRoundTripsWithItsTargetingAndWhatTheUserDid() {
        val original = survey(""""type":1,"target":{"operator":"or","trigger":{"user_event":"purchase","after":5},
            "frequency":{"type":0,"showing_surveys_interval":3}},"locales":["en","ar"],"localized":true""")
        // A show event and a dismiss give the survey a state that the copy must carry.
        original.addShowEvent()
        original.setDismissed()
        val copy = Survey().apply { fromJson(original.toJson()) }
        assertEquals("purchase", copy.target.trigger.userEvent)
        assertEquals(5L, copy.target.trigger.after)
        assertEquals(3, copy.target.frequency.showingInterval)
        assertEquals("or", copy.target.conditionsOperator)
        assertTrue(copy.isLastEventDismiss)
        assertEquals(original.surveyState, copy.surveyState)
        assertEquals(listOf("en", "ar"), copy.localization.locales)
    }

    @Test
    fun localesReadBackFromTheirJson() {
        val json = JSONObject()
        BaseLocalization().apply { locales = listOf("en", "ar") }.localizationToJson(json)
        assertEquals(listOf("en", "ar"), BaseLocalization().apply { localizationFromJson(json) }.locales)
    }

    @Test
    fun anAnnouncementKeepsEscapedCharactersInItsTargeting() {
        // In the raw string, \" and \n stay as JSON escapes, which parsing turns into a quote and
        // a newline. These are the same characters the ordinary string in the assert holds.
        val json = """{"id":3,"type":100,"target":{"primitive_types":[{"key":"app_version","operator":"equal","value":"say \"hi\"\n"}]}}"""
        val announcement = Announcement().apply { fromJson(json) }
        assertEquals("say \"hi\"\n", announcement.target.targetAudiences[0].value)
    }
}
