package com.instabug.survey.ui;

import androidx.appcompat.app.AppCompatActivity;

import com.instabug.survey.models.Survey;

/** The survey host as its screens see it. */
public abstract class SurveyAbstractActivity extends AppCompatActivity implements SurveyActivityCallback {

    public abstract Survey getSurvey();

    /** Ends an NPS survey: its score counts as the response when submitted, else it is dismissed. */
    public void finishNPSSurvey(boolean submit) {
        if (submit) {
            submitSurvey(getSurvey());
        } else {
            dismissSurvey(getSurvey());
        }
    }
}
