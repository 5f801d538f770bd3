package com.instabug.survey.ui.survey.mcq;

/** The multiple-choice question page of a full survey. */
public class MCQQuestionFragment extends MCQQuestionAbstractFragment {
}
