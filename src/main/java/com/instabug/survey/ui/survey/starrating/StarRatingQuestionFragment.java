package com.instabug.survey.ui.survey.starrating;

/** The star-rating question page of a full survey. */
public class StarRatingQuestionFragment extends StarRatingQuestionAbstractFragment {
}
