package com.instabug.survey.ui.survey;

import com.instabug.survey.models.Question;

/** What a question page tells the survey when the user answers it. */
public interface SurveyFragmentCallbacks {
    void onAnswerMCQQuestion(Question question);

    void onAnswerNPSQuestion(Question question);

    void onAnswerRateQuestion(Question question);

    void onAnswerTextQuestion(Question question);
}
