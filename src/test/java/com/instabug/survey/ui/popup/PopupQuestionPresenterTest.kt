/*
 * Checks how the popup presenter handles declining to rate. When the second question has only one
 * option, it sets no answer and calls nothing on the view. When there are two options, it answers
 * with the second one and tells the view. A fake view records the name of each survey callback it
 * gets.
 */
package com.instabug.survey.ui.popup

import androidx.fragment.app.Fragment
import com.instabug.survey.models.Survey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PopupQuestionPresenterTest {

    /**
     * Shared by both cases. The first case must leave it empty for the second case's exact check
     * to hold.
     */
    private val calls = mutableListOf<String>()

    private val view = object : PopupQuestionContract.View {
        override fun getViewContext(): Fragment? = null
        override fun showAlertForPositiveSecondaryQuestion(title: String?, message: String?, positiveAnswer: String?, negativeAnswer: String?) {}
        override fun showPrimaryQuestion(title: String?, message: String?, positiveAnswer: String?, negativeAnswer: String?) {}
        override fun dismissSurvey(survey: Survey) { calls += "dismiss" }
        override fun showNegativeSecondaryQuestion(survey: Survey) { calls += "negative" }
        override fun onPositiveSecondaryQuestionPositiveResponse(survey: Survey) { calls += "rate" }
        override fun onPositiveSecondaryQuestionNegativeResponse(survey: Survey) { calls += "noRate" }
        override fun submitSurvey(survey: Survey) { calls += "submit" }
        override fun onBetaAppPrimaryQuestionAnswered(survey: Survey) { calls += "beta" }
    }

    /**
     * A type 2 survey whose first question is Yes/No and whose second question takes the given
     * options.
     */
    private fun survey(secondaryOptions: String) = Survey().apply {
        fromJson("""{"id":2,"type":2,"questions":[{"id":1,"type":1,"options":["Yes","No"]},{"id":2,"type":1,"options":[$secondaryOptions]}]}""")
    }

    @Test
    fun declineToRateNeedsASecondAnswerOnTheRatingQuestion() {
        val oneAnswer = survey("\"Rate\"")
        PopupQuestionPresenter(view, oneAnswer).negativeSecondaryOptionClicked()
        assertNull(oneAnswer.questions[1].answer)
        assertEquals(emptyList<String>(), calls)

        val twoAnswers = survey("\"Rate\",\"Later\"")
        PopupQuestionPresenter(view, twoAnswers).negativeSecondaryOptionClicked()
        // "Later" is the second option, so declining picks it as the answer.
        assertEquals("Later", twoAnswers.questions[1].answer)
        assertEquals(listOf("noRate"), calls)
    }
}
