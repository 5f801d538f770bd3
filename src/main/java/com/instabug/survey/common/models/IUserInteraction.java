package com.instabug.survey.common.models;

/** A survey or announcement and how the user has dealt with it. */
public interface IUserInteraction {
    long getSurveyId();

    UserInteraction getUserInteraction();
}
