package com.instabug.survey.ui.survey.text;

/** The free-text question page of a full survey. */
public class TextQuestionFragment extends TextQuestionAbstractFragment {
}
