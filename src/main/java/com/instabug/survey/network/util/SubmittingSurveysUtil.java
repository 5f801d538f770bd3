/*
 * Turns a survey's answers into request parameters on the given builder. Questions are walked in
 * order, and each one with an answer becomes a question_id and value pair. The responded-at time,
 * the target's action events as JSON and the context locale's string form are added next to the
 * answers, so a survey with no answers still sends an empty responses array.
 */
package com.instabug.survey.network.util;

import android.content.Context;

import com.instabug.library.core.InstabugCore;
import com.instabug.library.networkv2.request.Request;
import com.instabug.library.networkv2.request.RequestParameter;
import com.instabug.survey.common.models.ActionEvent;
import com.instabug.survey.models.Question;
import com.instabug.survey.models.Survey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The body of a survey response: the answers given, what the user did and when, in which locale. */
public final class SubmittingSurveysUtil {

    private SubmittingSurveysUtil() {
    }

    /**
     * Every answer entry is built before any parameter is added, so a JSONException from an answer
     * leaves the builder untouched.
     */
    public static void addParamsToSubmittingSurveyRequest(Context context, Request.Builder builder, Survey survey) throws JSONException {
        JSONArray responses = new JSONArray();
        for (Question question : survey.getQuestions()) {
            // Null and empty answers are skipped. For example, three questions answered "4", ""
            // and null give one entry.
            if (question.getAnswer() != null && !question.getAnswer().isEmpty()) {
                responses.put(new JSONObject().put("question_id", question.getId()).put("value", question.getAnswer()));
            }
        }
        builder.addParameter(new RequestParameter<>("responses", responses))
                .addParameter(new RequestParameter<>("responded_at", survey.getRespondedAt()))
                .addParameter(new RequestParameter<>("events", ActionEvent.toJson(survey.getTarget().getActionEvents())))
                .addParameter(new RequestParameter<>("locale", InstabugCore.getLocale(context).toString()));
    }
}
