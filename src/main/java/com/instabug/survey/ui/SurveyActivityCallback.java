package com.instabug.survey.ui;

import com.instabug.survey.models.Survey;

/** What a survey screen tells its host when the user is done. */
public interface SurveyActivityCallback {
    void submitSurvey(Survey survey);

    void dismissSurvey(Survey survey);
}
