package com.instabug.survey

import com.instabug.library.networkv2.request.Request
import com.instabug.survey.models.Survey
import com.instabug.survey.network.service.SurveysService
import com.instabug.test.SdkTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SurveysServiceTest {

    @After
    fun tearDown() = SdkTestSupport.stop()

    @Test
    fun aRejectedResponseIsOnlyAFailure() {
        // The 5 in the path is the id of the survey built below, and 500 is the rejection under
        // test.
        SdkTestSupport.startSdk("""{"routes":[{"method":"POST","path":"/surveys/5/v8/responses","status":500,"body":{}}]}""")
        val heard = CopyOnWriteArrayList<String>()
        val survey = Survey().apply { fromJson("""{"id":5,"questions":[]}""") }
        SurveysService.getInstance().submittingSurvey(SdkTestSupport.application(), survey, object : Request.Callbacks<Boolean, Throwable> {
            override fun onSucceeded(response: Boolean?) { heard += "succeeded $response" }
            override fun onFailed(error: Throwable?) { heard += "failed" }
        })
        assertTrue(SdkTestSupport.awaitCondition { heard.isNotEmpty() })
        // Lets a later second callback land before the exact list is checked.
        Thread.sleep(200)
        assertEquals(listOf("failed"), heard)
    }
}
