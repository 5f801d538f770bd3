package com.instabug.survey.ui.survey.nps;

/** The NPS question page of a full survey. */
public class NPSQuestionFragment extends NPSAbstractQuestionFragment {
}
